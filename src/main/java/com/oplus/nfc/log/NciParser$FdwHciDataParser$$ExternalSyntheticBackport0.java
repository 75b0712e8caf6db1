/*
 * Empty final class with no fields or methods, so it holds no state and does nothing.
 */
package com.oplus.nfc.log;

public final class NciParser$FdwHciDataParser$$ExternalSyntheticBackport0 {
}
