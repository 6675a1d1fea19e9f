package com.garnevik.fdophase1.Helpers;

/**
 * ESC/POS commands for the Bluetooth receipt printer.
 */
public class PrinterCommands {
    /** LF: prints the buffered line and moves the paper one line on. */
    public static final byte[] FEED_LINE = {10};
    /** ESC a 1: centres what follows. */
    public static final byte[] ESC_ALIGN_CENTER = {0x1b, 'a', 0x01};
}
