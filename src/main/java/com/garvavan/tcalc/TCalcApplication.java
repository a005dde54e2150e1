/*
 * Declares an empty class with no fields, methods or base type.
 */
package com.garvavan.tcalc;

public class TCalcApplication {
}
