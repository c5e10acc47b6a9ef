/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.dorvivio.diskdiggerpro.filetypes;

class TiffReserved {}
