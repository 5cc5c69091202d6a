/*
 * Declares the context interface used by the native-backed code and the unchecked exceptions that
 * code throws. ICppContext extends the common context with the engine, the factory, a licence
 * check, ident-list helpers and dp/sp-to-pixel conversion. Three exceptions carry the data that
 * caused them: a timetable name, an ident, or a file name with its part type. The other two carry
 * no data.
 */
package com.bellenor.tt.cg.an.cpp;

import com.bellenor.tt.cg.an.cmn.CmnClasses;
import com.bellenor.tt.cg.an.lib.base.CommonClasses;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

public class CppCommon {
	public static interface ICppContext extends CmnClasses.IContext {
		CppEngine getEngine();

		CppFuncBase.ICppFuncClassesFactory getFactory();

		boolean isLicenseValid(String ttIdent);
		
		ImmutableList<String> generateIdentsToLoad(Iterable<? extends List<String>> identLists, Set<String> ignoredIdents);
		
		void sortAndRemoveTtIdentsForVa(List<CommonClasses.Couple<String, Boolean>> ttIdents, boolean isFree);
		
		/**
		 * The dp conversion returns whole pixels, while the sp conversion returns a float.
		 */
		int getPixelsFromDp(float dp);
		
		float getPixelsFromSp(float sp);
	}

	/* ------------------------------------------------------------------------------------ */
	public static class CppLicenseNotValidException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		private final String ttName;
		
		
		
		/**
		 * Calls the no-argument RuntimeException constructor, so getMessage is null; the name is
		 * read through getTtName.
		 */
		public CppLicenseNotValidException(String ttName) {
			this.ttName = ttName;
		}
		
		
		
		public String getTtName() {
			return ttName;
		}
	}



	/* ------------------------------------------------------------------------------------ */
	public static class CppAutoTtsCantSelectTtsException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}



	/* ------------------------------------------------------------------------------------ */
	public static class CppTtNotFoundException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		private final String ident;
		
		
		
		/**
		 * No message is set either, so callers read the missing ident through getIdent.
		 */
		public CppTtNotFoundException(String ident) {
			this.ident = ident;
		}
		
		
		
		public String getIdent() {
			return ident;
		}
	}



	/* ------------------------------------------------------------------------------------ */
	public static class CppTtLoadException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		private final String fileName;
		private final CppTts.CppTtPartType ttPartType;
		
		
		
		/**
		 * Keeps the failing file name and the part type being loaded; neither is put into the
		 * exception message.
		 */
		public CppTtLoadException(String fileName, CppTts.CppTtPartType ttPartType) {
			this.fileName = fileName;
			this.ttPartType = ttPartType;
		}
		

		
		public String getFileName() {
			return fileName;
		}
		
		public CppTts.CppTtPartType getTtPartType() {
			return ttPartType;
		}
	}



	/* ------------------------------------------------------------------------------------ */
	public static class CppNoTtsException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
}
