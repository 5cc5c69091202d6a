/*
 * Retrieves and caches delay information. Each IDelaySpec identifies one delay query and yields an
 * IDelayInfo, whose timestamp and max age decide freshness. DelayInfoCache, obtained from the task
 * context, maps specs to their latest info and prunes entries that are far too old.
 * GetDelayInfoParam.createResultUncached resolves a list of specs: it takes cached infos, fetches
 * missing or stale ones in one batch per spec class id, falls back to older values on error, and
 * stores cacheable infos back. GetDelayInfoResult returns the infos in the order of the requested
 * specs.
 */
package com.bellenor.tt.cg.an.cmn;

import android.os.SystemClock;

import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CmnOnlineInfo {
    public static interface IDelayInfo extends ApiBase.IApiParcelable {
        boolean hasValue();
        boolean isError();

        boolean isCacheable();
        long getTimeStamp();
        long getMaxAge();
        IDelayInfo cloneInfoOld();

        IDelaySpec getDelaySpec();

        IDelayInfo getDelayInfoLoading();
        boolean isLoading();
        boolean isOld();
        boolean isDelayed();

        String getDetailText(CmnClasses.IContext context);
        String getShortText(CmnClasses.IContext context);
        String getSuffixText(CmnClasses.IContext context);
        String getLongText(CmnClasses.IContext context);
    }
    public static interface IDelaySpec extends ApiBase.IApiParcelable {
        String getClassId();

        IDelayInfo getDelayInfoLoading();
        boolean canGetDelayNow(CmnClasses.IContext context);
        ImmutableList<IDelayInfo> retrieveInfosUncached(CmnClasses.IContext context, TaskInterfaces.ITask task, List<? extends IDelaySpec> specs);
    }

    public static class DelayInfoCache {
        private static final long WAY_TOO_OLD_DELAY_TIME = 10 * 60 * 1000;

        /**
         * Keyed by spec, so IDelaySpec implementations need consistent equals and hashCode. Every
         * instance method that touches the map is synchronized.
         */
        private final HashMap<IDelaySpec, IDelayInfo> cache = new HashMap<>();
        private int counter;

        /**
         * Returns null for a null spec, a miss, or an entry past the way-too-old threshold. A
         * stale entry that is not way too old is still returned, and shouldRetrieveNewDelayInfo
         * decides whether to refresh it.
         */
        public synchronized IDelayInfo get(IDelaySpec optSpec) {
            IDelayInfo ret;
            if (optSpec == null) {
                ret = null;
            }
            else {
                ret = cache.get(optSpec);
                if (ret != null && isWayTooOld(ret, SystemClock.elapsedRealtime())) {
                    ret = null;
                }
            }

            return ret;
        }

        /**
         * Keeps optInfo while it is within its max age. Otherwise the cached entry replaces it
         * when optInfo is null or the cached entry has a later timestamp; for example, an expired
         * optInfo stamped 1000 gives way to a cached one stamped 5000. Unlike get, this applies no
         * way-too-old check.
         */
        public synchronized IDelayInfo getCurrentBest(IDelaySpec optSpec, IDelayInfo optInfo) {
            if (optSpec == null) {
                optInfo = null;
            }
            else if (optInfo == null || isTooOld(optInfo, SystemClock.elapsedRealtime())) {
                IDelayInfo cached = cache.get(optSpec);
                if (cached == null || optInfo == null) {
                    if (optInfo == null)
                        optInfo = cached;
                }
                else if (optInfo.getTimeStamp() < cached.getTimeStamp())
                    optInfo = cached;
            }

            return optInfo;
        }
        public synchronized void put(IDelayInfo info) {
            cache.put(info.getDelaySpec(), info);

            // Because of the post-increment, pruning runs on the 1st, 51st and 101st put and so on
            // after creation or clear.
            if (counter++ % 50 == 0)
                removeWayTooOldRecords(SystemClock.elapsedRealtime());
        }
        public synchronized void clear() {
            cache.clear();
            counter = 0;
        }

        /**
         * True only for a non-null spec whose info is missing or past its max age, and whose spec
         * reports it can fetch now.
         */
        public static boolean shouldRetrieveNewDelayInfo(CmnClasses.IContext context, IDelaySpec optSpec, IDelayInfo optInfo) {
            return optSpec != null && (optInfo == null || isTooOld(optInfo, SystemClock.elapsedRealtime())) && optSpec.canGetDelayNow(context);
        }
        public static IDelayInfo getDelayInfoLoading(IDelaySpec spec, IDelayInfo optInfo) {
            return optInfo != null ? optInfo.getDelayInfoLoading() : spec.getDelayInfoLoading();
        }

        /**
         * Null entries are skipped, and a later info with an equal spec overwrites an earlier one.
         */
        public static HashMap<IDelaySpec, IDelayInfo> createMap(Collection<? extends IDelayInfo> delayInfos) {
            HashMap<IDelaySpec, IDelayInfo> ret = new HashMap<>();
            for (IDelayInfo d : delayInfos) {
                if (d != null)
                    ret.put(d.getDelaySpec(), d);
            }

            return ret;
        }

        private void removeWayTooOldRecords(long curTime) {
            Iterator<Map.Entry<IDelaySpec, IDelayInfo>> it = cache.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<IDelaySpec, IDelayInfo> entry = it.next();
                IDelayInfo info = entry.getValue();
                if (isWayTooOld(info, curTime))
                    it.remove();
            }
        }

        private static boolean isTooOld(IDelayInfo info, long curTime) {
            // Timestamps are compared against SystemClock.elapsedRealtime, so infos must be
            // stamped on that clock. Taking the absolute difference makes a future timestamp age
            // as well.
            return Math.abs(curTime - info.getTimeStamp()) > info.getMaxAge();
        }
        private static boolean isWayTooOld(IDelayInfo info, long curTime) {
            // The threshold is max(10 minutes, 3 × max age): a max age of 60 s gives 10 minutes,
            // while a max age of 5 minutes gives 15 minutes.
            return Math.abs(curTime - info.getTimeStamp()) > Math.max(WAY_TOO_OLD_DELAY_TIME, info.getMaxAge() * 3);
        }
    }

    public static class GetDelayInfoParam extends CmnFuncBase.Param {
        private final ImmutableList<IDelaySpec> delaySpecs;

        public GetDelayInfoParam(ImmutableList<IDelaySpec> delaySpecs) {
            this.delaySpecs = delaySpecs;
        }

        public GetDelayInfoParam (ApiDataIO.ApiDataInput d) {
            delaySpecs = d.readImmutableListWithNames();
        }
        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.writeWithNames(delaySpecs, flags);
        }
        public ImmutableList<IDelaySpec> getDelaySpecs() { return delaySpecs; }

        /**
         * HASHCODE_INVALID marks the cached hash as not yet computed. A computed hash equal to it
         * is swapped for HASHCODE_INVALID_REPLACEMENT; otherwise it would be recomputed on every
         * call.
         */
        private int _hash = EqualsUtils.HASHCODE_INVALID;
        @Override
        public int hashCode() { if(this._hash == EqualsUtils.HASHCODE_INVALID){int _hash=EqualsUtils.itemsHashCode(delaySpecs)+493;if(_hash==EqualsUtils.HASHCODE_INVALID)_hash=EqualsUtils.HASHCODE_INVALID_REPLACEMENT;this._hash=_hash;}return this._hash; }
        @Override
        public boolean equals(Object o) { if(this==o)return true;if(!(o instanceof GetDelayInfoParam))return false;GetDelayInfoParam lhs=(GetDelayInfoParam)o;return lhs!=null&&EqualsUtils.itemsEqual(delaySpecs,lhs.delaySpecs); }

        @Override
        public int getTaskClassId() {
            return 3;
        }

        @Override
        public boolean dependsOnLocalCgFiles() {
            return false;
        }
        @Override
        public GetDelayInfoResult createErrResult(CmnFuncBase.ErrCode errCode, String errMsg) {
            return new GetDelayInfoResult(errCode, errMsg, this, null);
        }

        @Override
        public GetDelayInfoResult createResultUncached(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task) {
            DelayInfoCache cache = ((CmnClasses.IContext) context).getDelayInfoCache();

            HashMap<IDelaySpec, IDelayInfo> map = new HashMap<>();
            // specs to retrieve, grouped by class id so each class retrieves its specs in one call
            HashMap<String, ArrayList<IDelaySpec>> toRetrieve = new HashMap<>();

            for (IDelaySpec spec : getDelaySpecs()) {
                // A repeated spec is skipped only if an earlier occurrence was already resolved
                // from the cache; a repeated cache miss is queued again.
                if (!map.containsKey(spec)) {
                    IDelayInfo info = cache.get(spec);
                    if (info != null)
                        map.put(spec, info);

                    // A cache miss is always queued, even when canGetDelayNow is false, because
                    // the first operand short-circuits. A hit is queued only when it is stale and
                    // the spec can fetch now.
                    if (info == null || DelayInfoCache.shouldRetrieveNewDelayInfo((CmnClasses.IContext) context, spec, info)) {
                        if (!toRetrieve.containsKey(spec.getClassId()))
                            toRetrieve.put(spec.getClassId(), new ArrayList<>());

                        toRetrieve.get(spec.getClassId()).add(spec);
                    }
                }
            }

            if (toRetrieve.size() > 0) {
                for (ArrayList<IDelaySpec> list : toRetrieve.values()) {
                    // The first spec of each group retrieves for the whole group, so specs sharing
                    // a class id must be able to fetch one another's infos.
                    IDelaySpec spec = list.get(0);
                    List<? extends IDelayInfo> infos = spec.retrieveInfosUncached((CmnClasses.IContext) context, task, list);
                    // A canceled task yields null instead of a partial result, and groups not yet
                    // processed are never fetched.
                    if (task.isCanceled())
                        return null;
                    else {
                        for (IDelayInfo info : infos) {
                            // on error keep the previous value (marked as old) if it is still usable
                            if (info.isError()) {
                                IDelayInfo old = map.get(info.getDelaySpec());
                                // The fallback needs an earlier value that is not way too old.
                                // Otherwise the error info itself is stored and returned.
                                if (old != null && old.hasValue() && !DelayInfoCache.isWayTooOld(old, SystemClock.elapsedRealtime()))
                                    info = old.cloneInfoOld();
                            }

                            map.put(info.getDelaySpec(), info);
                            if (info.isCacheable())
                                cache.put(info);
                        }
                    }
                }
            }

            ImmutableList.Builder<IDelayInfo> ret = ImmutableList.builder();
            for (IDelaySpec spec : getDelaySpecs()) {
                IDelayInfo info = map.get(spec);
                // Every requested spec must end with an info, so retrieveInfosUncached has to
                // return one for each spec passed to it, or this exception propagates out of
                // createResultUncached.
                if (info == null)
                    throw new RuntimeException("No IDelayInfo found");

                ret.add(info);
            }

            // Reports NO_ERROR even when some infos are errors; per-spec failures stay inside the
            // individual infos.
            GetDelayInfoResult result = new GetDelayInfoResult(CmnFuncBase.ErrCode.NO_ERROR, "", this, ret.build());
            return result;
        }
    }
    public static class GetDelayInfoResult extends CmnFuncBase.Result {
        private final GetDelayInfoParam param;
        private final ImmutableList<IDelayInfo> delayInfos;

        public GetDelayInfoResult(CmnFuncBase.ErrCode errCode, String errMsg, GetDelayInfoParam param, ImmutableList<IDelayInfo> delayInfos) {
            super(errCode, errMsg);
            this.param = param;
            this.delayInfos = delayInfos;
        }
        public GetDelayInfoResult(ApiDataIO.ApiDataInput d) {
            super(d);
            param = (GetDelayInfoParam)d.readParcelableWithName();
            // The delay list is in the stream only for valid results, mirroring save, so both
            // sides depend on the same error code.
            if(isValidResult())delayInfos=d.readImmutableListWithNames();else delayInfos=null;
        }
        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            super.save(d, flags);
            d.writeWithName(param, flags);if(isValidResult())d.writeWithNames(delayInfos, flags);
        }
        @Override
        public GetDelayInfoParam getParam() {
            return param;
        }
        public ImmutableList<IDelayInfo> getDelayInfos() {
            return delayInfos;
        }
        public static final ApiBase.ApiCreator<GetDelayInfoResult> CREATOR = new ApiBase.ApiCreator<GetDelayInfoResult>() { @Override public GetDelayInfoResult create(ApiDataIO.ApiDataInput d) { return new GetDelayInfoResult(d); } @Override public GetDelayInfoResult[] newArray(int size) { return new GetDelayInfoResult[size]; } };

        @Override
        public boolean isCacheableResult() {
            return false;
        }
    }
}
