package com.garrovo.my2c2psdk.utils;

//Class that captures all payment exceptions
public final class PaymentException extends Exception {

    //Member variables
	private String code;
    
    //Accessors
	public final String getCode() {
		return code;
	}
	
	//Constructors
	public PaymentException(String detailMessage) {
		// With this constructor, getCode() returns null.
		super(detailMessage);
	}
   
	public PaymentException(String detailMessage, String code) {
		super(detailMessage);
		this.code = code;
	}
}
