/*
 * Byte-level helpers for scanning lines of text in a byte array.
 */
package com.prinolix.cmx.android.utility;

public final class ScannerUtility {
	
    private ScannerUtility(){}
    
    /**
     * Returns the bytes from offset up to, but not including, the first CR or LF, decoded with the
     * default charset. If no line end occurs before the array ends, indexing throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String nextLine(byte[] data, int offset){
        int i = offset;
        while(!isEOL(data[i])){
            i++;
        }
        byte[] lineBuffer = new byte[i - offset];
        System.arraycopy(data, offset, lineBuffer, 0, lineBuffer.length);
        return new String(lineBuffer);
    }
    
    public static int skipLine(byte[] data, int offset){
        int i = skipWhiteSpace(data, offset);
        while (!isEOL(data[i])){
            i++;
        }
        // Returns the index of the line-end byte itself, not the one after it.
        return i;
    }
    
    public static int skipWhiteSpace(byte[] data, int offset){
        int i = offset;
        while (isWhiteSpace(data[i])){
            i++;
        }
        return i;
    }
    
    public static boolean isEOF(int b) {
        return b == -1;
    }

    public static boolean isEOL(int b) {
        return b == 13 || b == 10;
    }

    public static boolean isWhiteSpace(int b) {
        return b == 32 || b == 9;
    }


}
