/*
 * Groups a context, a reference number and an init type as package-visible fields.
 */
package com.fenmedor.crypto;

class TokenReference {
    long ctx;
    int reference;
    long inittype;
}
