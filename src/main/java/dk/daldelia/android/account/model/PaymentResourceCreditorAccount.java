/*
 * Account-side creditor of a payment that adds a receipt flag, two optional reference strings and
 * a creditor template to the inherited account resource. The reference setters turn empty input
 * into null, so those getters return either a non-empty string or null.
 */
package dk.daldelia.android.account.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class PaymentResourceCreditorAccount extends PaymentResourceAccount {

	private static final long serialVersionUID = 1L;

	private boolean receipt;
	private String creditorReference = null;
	private String endToEndReference = null;
	private CreditorEntityRequest creditorTemplate;

	/**
	 * JsonIgnore on the getter keeps the flag out of written JSON, while JsonProperty on the
	 * setter still lets it be read from JSON.
	 */
	@JsonIgnore
	public boolean isReceipt() {
		return receipt;
	}

	@JsonProperty
	public void setReceipt(boolean receipt) {
		this.receipt = receipt;
	}

	public String getCreditorReference() {
		return creditorReference;
	}

	public void setCreditorReference(String creditorReference) {
		// Example: both "" and null store null, while "ABC" is stored as given.
		if (!TextUtils.isEmpty(creditorReference)) {
			this.creditorReference = creditorReference;
		} else {
			this.creditorReference = null;
		}
	}

	public String getEndToEndReference() {
		return this.endToEndReference;
	}

	public void setEndToEndReference(String endToEndReference) {
		if (!TextUtils.isEmpty(endToEndReference)) {
			this.endToEndReference = endToEndReference;
		} else {
			this.endToEndReference = null;
		}
	}

	/**
	 * Only the id is copied; the type stays ACCOUNT from the inherited constructor, and the other
	 * fields start null or false.
	 */
	public static PaymentResourceCreditorAccount create(Account account) {
		PaymentResourceCreditorAccount resource = new PaymentResourceCreditorAccount();
		resource.setId(account.getId());
		return resource;
	}

	public CreditorEntityRequest getCreditorTemplate() {
		return creditorTemplate;
	}

	public void setCreditorTemplate(CreditorEntityRequest creditorTemplate) {
		this.creditorTemplate = creditorTemplate;
	}
}
