/*
 * Mutable single-field holders through which native methods can hand values back to Java callers.
 */
package com.bellenor.tt.cg.an.imp;

public class Utility 
{
	public static class JniInt   	{ public int value;		}
	public static class JniShort 	{ public short value;	}
	public static class JniChar  	{ public char value;	}
	public static class JniBoolean 	{ public boolean value;	}
}
