package com.telraren.eitvcloudapi.network.exceptions;

import java.io.IOException;

/**
 * The server's rate limit was reached.
 */
public class TooManyRequestsException extends IOException {
}
