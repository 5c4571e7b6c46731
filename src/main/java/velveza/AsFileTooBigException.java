/*
 * Checked exception holding a file size over the maximum; printExceptionMessage prints it to
 * standard output.
 */
package velveza;

public class AsFileTooBigException extends Exception {
	
	private long value;
	
	AsFileTooBigException(long val) {
        value= val;
    }

    public void printExceptionMessage() {
        String errMsg = "The file size (" + value + ") is out of definition of maximum";
        System.out.println(errMsg);
    }
}
