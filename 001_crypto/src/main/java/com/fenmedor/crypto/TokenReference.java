package com.fenmedor.crypto;

/**
 * Package-private holder that pairs a token context with its reference count.
 */
class TokenReference{
  int ctx;
  
  /** Reference count to the token. */
  int reference;
  
  /** The init type of the token. */
  int inittype;
  
}
