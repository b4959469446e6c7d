/*
 * Shared constants: the bizapp value for messages pulled from the product side, and the name of
 * the push-message table.
 */
package kd.bos.form.push;

/**
 * consts
 */
class Consts {
	/**
	 * the value of field "bizapp" for messages pulled from product.
	 */
	static final String SOURCE_POA = "poa";
	static final String TABLE_OPPUSHMESSAGE = "T_FRAME_OPPUSHMSG";
}
