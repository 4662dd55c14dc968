package com.brimevan.android.events;

/**
 * Posted when a contact to create already has a name.
 */
public class ContactAlreadyExistsEvent {
	public String number;
	public String name;
	public Integer contactId;

	public ContactAlreadyExistsEvent(String number, String name, int contactId) {
		this.number = number;
		this.name = name;
		this.contactId = contactId;
	}
}
