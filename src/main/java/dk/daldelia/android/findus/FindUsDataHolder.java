package dk.daldelia.android.findus;

import dk.daldelia.android.findus.model.Atm;
import dk.daldelia.android.findus.model.Branch;
import dk.daldelia.android.findus.service.FindUsAbstractService;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Common class shared for all Find-us activities.
 * It is used for caching using Jackson.
 * 
 * <p>  This class holds data that all activities within the Find Us module
 * can share.
 * </p>  
 *
 * 
 */
public class FindUsDataHolder {

	/** Holds all the ATMs */
	private ArrayList<Atm> atmList;
	/** Holds all the branches */
	private ArrayList<Branch> branchList;

	/** The services returns with this error if something has gone wrong */
	private FindUsAbstractService.ErrorEnum error;

	/**
	 * Initializes a class of type FindUsDataHolder
	 */
	public FindUsDataHolder() {
		// Necessary empty constructor for Jackson
	}

	/**
	 * Construct a FindUsDataHolder containing ATM list
	 * @param atms The list of atms
	 */
	public FindUsDataHolder(Atm[] atms) {
		// Arrays.asList only wraps the array; copying it into a new ArrayList gives a list that
		// can grow. branchList stays null, and atms must not be null.
		atmList = new ArrayList<Atm>(Arrays.asList(atms));
	}

	/**
	 * Construct a FindUsDataHolder containing Branch list
	 * @param branchs The list of branches
	 */
	public FindUsDataHolder(Branch[] branchs) {
		// atmList stays null here, and branchs must not be null.
		branchList = new ArrayList<Branch>(Arrays.asList(branchs));
	}


	/**
	 * @param atmList List of ATMs
	 * @param branchList List of branches
	 */
	public FindUsDataHolder(ArrayList<Atm> atmList, ArrayList<Branch> branchList) {
		// Both lists are stored as given, not copied, so later changes by the caller show through.
		this.atmList = atmList;
		this.branchList = branchList;
	}

	/**
	 * @return List of ATMs
	 */
	public ArrayList<Atm> getAtmList() {
		return atmList;
	}

	/**
	 * @return List of branches
	 */
	public ArrayList<Branch> getBranchList() {
		return branchList;
	}

	/**
	 * @param branchs The list of branches
	 */
	public void setBranchList(Branch[] branchs) {
		// Replaces the whole list with a copy of the array's contents; the array itself is not
		// kept.
		branchList = new ArrayList<Branch>(Arrays.asList(branchs));
	}

	/** 
	 * @param atms The list of ATMs
	 */
	public void setAtmList(Atm[] atms) {
		atmList = new ArrayList<Atm>(Arrays.asList(atms));
	}

	public FindUsAbstractService.ErrorEnum error() {
		return error;
	}

	public void setError(FindUsAbstractService.ErrorEnum error) {
		this.error = error;
	}

}
