package com.quadafen.android.auth;

public class AuthInfo$ {

}
