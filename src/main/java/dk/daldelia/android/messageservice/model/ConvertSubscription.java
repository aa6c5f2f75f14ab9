/*
 * REST payload pairing one Contact with a list of Convertible items, which
 * MessageService.convertSubscriptions posts as JSON to the convert endpoint.
 */
package dk.daldelia.android.messageservice.model;

import dk.daldelia.android.model.RestApiModel;

import java.util.List;

public class ConvertSubscription implements RestApiModel{

	private static final long serialVersionUID = 1L;

	private Contact contact;

	private List<Convertible> convertibles;


	/**
	 * The no-argument constructor leaves both fields null, so set them before the object is
	 * posted.
	 */
	public ConvertSubscription() {

	}

	public ConvertSubscription(Contact contact, List<Convertible> convertibles) {

		this.contact = contact;
		this.convertibles = convertibles;
	}

	public Contact getContact() {
		return contact;
	}


	public void setContact(Contact contact) {
		this.contact = contact;
	}


	public List<Convertible> getConvertibles() {
		return convertibles;
	}


	public void setConvertibles(List<Convertible> convertibles) {
		this.convertibles = convertibles;
	}


}
