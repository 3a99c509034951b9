/*
 * An unchecked exception type that adds no fields or constructors.
 */
package com.weldero.connectivity.etx.libs.txpm;

public class TXPMTimeoutException extends RuntimeException { 
}
