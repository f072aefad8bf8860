/*
 * Plain holder that pairs a string key with a string value.
 */
package com.talvara.android;

class sTempKeyAndVal {
	String key;
	String val;
};
