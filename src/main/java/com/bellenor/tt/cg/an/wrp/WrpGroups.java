/*
 * Exposes three layers of group objects, all held as int handles, through static calls into
 * ImpGroups: a definition is built from tt definition handles, a base is built from a definition
 * plus tt base handles, and a comp is built from a base plus tt comp handles. Each method creates
 * a Utility holder and passes it as the last argument. When the returned status is nonzero it
 * throws a RuntimeException with no message; otherwise it returns the holder's value. No fields
 * are kept in Java, so the caller owns every handle and passes it back to the matching dispose.
 */
package com.bellenor.tt.cg.an.wrp;

import com.bellenor.tt.cg.an.imp.ImpGroups;
import com.bellenor.tt.cg.an.imp.Utility;

public class WrpGroups
{
    
    public static class WrpGroupDef {

        /**
         * ttDefs and ttDefsLen go to ImpGroups unchanged, and the length is not checked against
         * ttDefs.length here. A failing status throws before the holder is read, so a failed
         * create never returns a handle.
         */
        public static int create(int[] ttDefs, int ttDefsLen) {
            Utility.JniInt outGroupDefPtr = new Utility.JniInt();
            if (ImpGroups.GroupDefXCreate(ttDefs, ttDefsLen, outGroupDefPtr) != 0) throw new RuntimeException();
            return outGroupDefPtr.value;
        }
        /**
         * Only the int is forwarded, and nothing on the Java side is cleared. The caller still
         * holds the same number after this call, and any later call passes it on unchecked.
         */
        public static void dispose(int ptr) {
            if (ImpGroups.GroupDefXDispose(ptr) != 0) throw new RuntimeException();
        }

        /**
         * The handle argument goes as is to the GroupDefX count call, whatever the parameter is
         * named.
         */
        public static int getTtDefCount(int groupBasePtr) {
            Utility.JniInt outTtDefCount = new Utility.JniInt();
            if (ImpGroups.GroupDefXGetTtDefCount(groupBasePtr, outTtDefCount) != 0) throw new RuntimeException();
            return outTtDefCount.value;
        }
        /**
         * No bound check is done here. Whatever status ImpGroups returns for ttDefInd decides
         * between a value and a RuntimeException, not an index exception.
         */
        public static int getTtDefAt(int groupBasePtr, int ttDefInd) {
            Utility.JniInt outTtDefCPtr = new Utility.JniInt();
            if (ImpGroups.GroupDefXGetTtDefAt(groupBasePtr, ttDefInd, outTtDefCPtr) != 0) throw new RuntimeException();
            return outTtDefCPtr.value;
        }
    }

    public static class WrpGroupBase {
        /**
         * Takes a handle from WrpGroupDef.create, so a definition has to be created before a base
         * can be built on it.
         */
        public static int create(int groupDef, int[] ttBases, int ttBasesLen) {
            Utility.JniInt outGroupBasePtr = new Utility.JniInt();
            if (ImpGroups.GroupBaseXCreate(groupDef, ttBases, ttBasesLen, outGroupBasePtr) != 0) throw new RuntimeException();
            return outGroupBasePtr.value;
        }
        public static void dispose(int ptr) {
            if (ImpGroups.GroupBaseXDispose(ptr) != 0) throw new RuntimeException();
        }

        /**
         * Returns the definition handle that ImpGroups reports for this base, which can then be
         * handed to the WrpGroupDef getters.
         */
        public static int getGroupDef(int groupBasePtr) {
            Utility.JniInt outGroupDefCPtr = new Utility.JniInt();
            if (ImpGroups.GroupBaseXGetGroupDef(groupBasePtr, outGroupDefCPtr) != 0) throw new RuntimeException();
            return outGroupDefCPtr.value;
        }


        public static int getTtBaseCount(int groupBasePtr) {
            Utility.JniInt outTtBaseCount = new Utility.JniInt();
            if (ImpGroups.GroupBaseXGetTtBaseCount(groupBasePtr, outTtBaseCount) != 0) throw new RuntimeException();
            return outTtBaseCount.value;
        }
        public static int getTtBaseAt(int groupBasePtr, int ttBaseInd) {
            Utility.JniInt outTtBaseCPtr = new Utility.JniInt();
            if (ImpGroups.GroupBaseXGetTtBaseAt(groupBasePtr, ttBaseInd, outTtBaseCPtr) != 0) throw new RuntimeException();
            return outTtBaseCPtr.value;
        }

        /**
         * The answer comes back through a JniBoolean holder instead of the int holder used
         * elsewhere. A failing status still throws rather than reading as false.
         */
        public static boolean checkPoiExistsById(int groupBasePtr, int poiId) {
            Utility.JniBoolean outResult = new Utility.JniBoolean();
            if (ImpGroups.GroupBaseXCheckPoiExistsById(groupBasePtr, poiId, outResult) != 0) throw new RuntimeException();
            return outResult.value;
        }
    }

    public static class WrpGroupComp {
        /**
         * Needs a base handle from WrpGroupBase.create, which completes the def, then base, then
         * comp chain. getGroupBase reads a base handle back from a comp.
         */
        public static int create(int groupBasePtr, int[] ttComps, int ttCompsLen) {
            Utility.JniInt outGroupCompPtr = new Utility.JniInt();
            if (ImpGroups.GroupCompXCreate(groupBasePtr, ttComps, ttCompsLen, outGroupCompPtr) != 0) throw new RuntimeException();
            return outGroupCompPtr.value;
        }
        public static void dispose(int ptr) {
            if (ImpGroups.GroupCompXDispose(ptr) != 0) throw new RuntimeException();
        }
        
        public static int getGroupBase(int groupCompPtr) {
            Utility.JniInt outGroupBasePtr = new Utility.JniInt();
            if (ImpGroups.GroupCompXGetGroupBase(groupCompPtr, outGroupBasePtr) != 0) throw new RuntimeException();
            return outGroupBasePtr.value;
        }

        public static int getTtCompCount(int groupCompPtr) {
            Utility.JniInt outTtCompCount = new Utility.JniInt();
            if (ImpGroups.GroupCompXGetTtCompCount(groupCompPtr, outTtCompCount) != 0) throw new RuntimeException();
            return outTtCompCount.value;
        }
        /**
         * As with the other indexed getters, ttCompInd is passed without a range check, and a
         * rejected index shows up only as a RuntimeException.
         */
        public static int getTtCompAt(int groupCompPtr, int ttCompInd) {
            Utility.JniInt outTtCompCPtr = new Utility.JniInt();
            if (ImpGroups.GroupCompXGetTtCompAt(groupCompPtr, ttCompInd, outTtCompCPtr) != 0) throw new RuntimeException();
            return outTtCompCPtr.value;
        }
    }
}
