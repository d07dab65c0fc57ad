/*
 * Declares no fields or methods, so instances carry no state.
 */
package com.vellanix.fo.client;

public class Parameters {

}
