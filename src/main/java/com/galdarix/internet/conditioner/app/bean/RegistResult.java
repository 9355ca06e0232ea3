package com.galdarix.internet.conditioner.app.bean;

/**
 * Reply to userauth/register: only the error code and text of Result.
 */
public class RegistResult extends Result {
}
