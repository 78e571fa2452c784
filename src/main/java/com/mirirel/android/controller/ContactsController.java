package com.mirirel.android.controller;

import android.view.View;

import com.mirirel.android.view.ContactsView;

import java.util.ArrayList;

/**
 * Acts as a click listener and holds a ContactsView field, which the methods shown here neither
 * set nor read.
 */
public class ContactsController implements View.OnClickListener {

	private ContactsView mContactsView;
	
	public void initContacts(){
		new ArrayList<>();
	}
	
	@Override
	public void onClick(View v) {
		v.getId();
	}
}
