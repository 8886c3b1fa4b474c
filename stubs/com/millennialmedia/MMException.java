// Stand-in for the Millennial Media SDK's MMException (not served): what its calls may throw.
package com.millennialmedia;

public class MMException extends Exception {
    public MMException(String message) {
        super(message);
    }
}
