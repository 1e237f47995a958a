/*
 * Abstract base for response wrappers; its constructor takes the result and keeps nothing.
 */
package com.norderia.sns.platforms.renren;

/**
 * 返回值对应的封装类
 * 
 */
public abstract class ResponseBean {	
	public ResponseBean(String result) {
	}
}
