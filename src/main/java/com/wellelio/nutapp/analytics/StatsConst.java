/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.wellelio.nutapp.analytics;

public class StatsConst {
}
