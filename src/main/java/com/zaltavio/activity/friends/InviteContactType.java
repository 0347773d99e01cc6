package com.zaltavio.activity.friends;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/*
 * This is class is for keeping track of contacts. 
 * A contact might bring their picture with them or not.
 * A contact might have a phone number and/or an email.
 * A contact might be checked or not.
 * A contact is unique by their ID from their RawContact.
 * This is just one contact, but can comprise of multiple RawContacts.
 * 
 * Constructors:
 * 		InviteContactType(String name, Bitmap picture, int requestCode)
 * 		InviteContactType(String name, Bitmap picture, Long id)
 * 		InviteContactType(String name, Long id)
 * 
 */

public class InviteContactType
{
	private String name;
	private Bitmap picture;
	private Long id;
	private int requestCode;
	private BaseAdapter adapter;
	/**
	 * Boxed flags start false, but the setters accept null, and a caller that unboxes a null from
	 * the getters will throw.
	 */
	private Boolean checked = false;
	private Boolean phone = false;
	private Boolean email = false;
	/**
	 * Null until setContactList; the getter returns the stored list itself, so callers can change
	 * it in place.
	 */
	private ArrayList<String> contactList;
	
	/**
	 * This constructor leaves id null; the other two leave requestCode at 0.
	 */
	public InviteContactType(String name, Bitmap picture, int requestCode){
		this.name = name;
		this.picture = picture;
		setRequestCode(requestCode);
	}
	
	public InviteContactType(String name, Bitmap picture, Long id){
		this.name = name;
		this.picture = picture;
		this.id = id;
	}
	
	/**
	 * Leaves picture null until setPicture is called.
	 */
	public InviteContactType(String name, Long id){
		this.name = name;
		this.id = id;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
	
	public void setPicture(Bitmap picture){
		this.picture = picture;
	}
	
	public Bitmap getPicture(){
		return picture;
	}
	
	public Long getId(){
		return id;
	}
	
	public String toString(){
		return name;
	}
	
	public void setRequestCode(int requestCode){
		this.requestCode = requestCode;
	}
	
	public int getRequestCode(){
		return requestCode;
	}
	
	public void setAdapter(BaseAdapter adapter){
		this.adapter = adapter;
	}
	
	/**
	 * Returns null here, so callers must handle having no listener.
	 */
	protected View.OnClickListener getOnClickListener(){
		return null;
	}
	
	public void setChecked(Boolean checked){
		this.checked = checked;
	}
	
	public Boolean isChecked(){
		return checked;
	}
	
	public void setHasPhone(Boolean phone){
		this.phone = phone;
	}
	
	public Boolean hasPhone(){
		return phone;
	}
	
	public void setHasEmail(Boolean email){
		this.email = email;
	}
	
	public Boolean hasEmail(){
		return email;
	}
	
	public void setContactList(ArrayList<String> contactList){
		this.contactList = contactList;
	}
	
	public ArrayList<String> getContactList(){
		return contactList;
	}
}
