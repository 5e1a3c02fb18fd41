package com.fennolor.FingerOximeter;

/**
 * Frame check of the oximeter's receive buffer: its frames (AA 55 0F | len | len bytes, CRC-8
 * last) are checked the same way, with the same CRC table as the PC-300's.
 */
public class Verifier extends com.fennolor.SpotCheck.Verifier {
}
