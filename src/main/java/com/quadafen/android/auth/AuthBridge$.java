package com.quadafen.android.auth;

public class AuthBridge$ {

}
