/*
 * Declares no methods, so a class can implement it without adding code.
 */
package com.wellelio.nutapp.db;

public interface NutDBCallback {
}
