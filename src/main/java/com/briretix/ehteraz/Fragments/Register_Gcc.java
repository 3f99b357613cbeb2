/*
 * Sets fixedType in the constructor, before onCreateView reads it.
 */
package com.briretix.ehteraz.Fragments;

/**
 * The document form fixed to the GCC ID card (document type code "2" in doc_type_codes).
 */
public class Register_Gcc extends RegisterPassport {

    public Register_Gcc() {
        fixedType = "2";
    }
}
