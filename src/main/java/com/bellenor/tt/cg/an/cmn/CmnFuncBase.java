/*
 * Defines the shared error codes and the base param and result types for tasks. A param builds its
 * result through createResultUncached, or an error result through createErrResult. Each result
 * carries an ErrCode and an optional detail message. The ErrCode decides whether a result is valid
 * (only the two no-error codes are) and whether it may be cached, and it turns the detail into
 * user text through an Android string resource. Results are serialized as the error code's
 * constant name followed by the optional message, and subclasses append their own fields after
 * super.save. IFuncClassesFactory declares creators for the param and algorithm-id objects used by
 * the other function classes.
 */
package com.bellenor.tt.cg.an.cmn;

import android.content.Context;
import android.os.Parcel;
import android.text.TextUtils;

import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.location.LocPoint;
import com.bellenor.tt.cg.an.lib.task.TaskCommon;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

public class CmnFuncBase {
    /**
     * Each constant pairs a string resource id for its user message with a flag saying whether a
     * result carrying it may be cached. The resource id is 0 for the two no-error codes, which
     * yields an empty message. For example, NO_JOURNEYS_FOUND is cacheable, while CONNECTION_ERROR
     * and SERVER_ERROR are not.
     */
    public static enum ErrCode implements ApiBase.IApiParcelable {
        NO_ERROR(0, true),
        NO_ERROR_BUT_WARNING(0, true),
        UNKNOWN_ERROR(R.string.err_unknown_error, false),
        CONNECTION_ERROR(R.string.err_connection_error, false),
        OUT_OF_MEMORY(R.string.err_out_of_memory, false),

        NO_JOURNEYS_FOUND(R.string.err_no_journeys_found, true),
        START_DATE_OUT_OF_RANGE(R.string.err_start_date_out_of_range, true),

        WRONG_PATH(R.string.err_wrong_path, true),
        NO_STOP_FOR_GIVEN_LOC_FOUND(R.string.err_no_stop_for_given_loc_found, true),

        LICENSE_NOT_VALID(R.string.err_license_not_valid, false),

        TIMETABLE_NOT_FOUND(R.string.err_timetable_not_found, false),

        NO_TIMETABLES(R.string.err_no_timetables, false),
        ERROR_LOADING_TT(R.string.err_loading_tt, false),

        TRIP_NOT_FOUND(R.string.err_trip_not_found, true),
        STOP_NOT_FOUND(R.string.err_stop_not_found, true),

        NO_TRIPS_FOUND(R.string.err_no_trips_found, true),

        VEHICLE_NOT_FOUND(R.string.err_vehicle_not_found, true),

        NOT_SUPPORTTED_IN_CURR_DATA_VERSION(R.string.err_not_supported_in_curr_data_version, true),

        DELAY_NOT_FOUND(R.string.err_delay_not_found, true),
        SERVER_ERROR(R.string.err_server_error, false),
        AUTO_TTS_CANT_SELECT_TTS(R.string.err_auto_tts_cant_select_tts, true),
        NO_STATIONS_FOUND(R.string.err_no_stations_found, true);

        private final int msgRid;
        /**
         * Read through isCacheable, which Result.isCacheableResult returns unless a subclass
         * overrides it.
         */
        private final boolean cacheable;

        private ErrCode(int msgRid, boolean cacheable) {
            this.msgRid = msgRid;
            this.cacheable = cacheable;
        }

        public boolean isValid() {
            // Warnings count as success here, so callers checking validity treat
            // NO_ERROR_BUT_WARNING like NO_ERROR.
            return this == NO_ERROR || this == NO_ERROR_BUT_WARNING;
        }

        public boolean isCacheable() {
            return this.cacheable;
        }

        public boolean isConnectionError() {
            return this == CONNECTION_ERROR;
        }

        /**
         * Returns an empty string when there is no resource, otherwise the resource text combined
         * with errMsg. The context is dereferenced only when msgRid is non-zero.
         */
        public String getMsg(Context context, String errMsg) {
            String ret;
            if (msgRid == 0) {
                ret = "";
            }
            else {
                ret = context.getString(msgRid);

                // messages starting with "log:" are meant for logs only, "^d^" is a placeholder for the detail
                if (!TextUtils.isEmpty(errMsg) && !errMsg.startsWith("log:")) {
                    // Example: the resource text "Stop ^d^ not found" with errMsg "A1" gives "Stop
                    // A1 not found". Without the placeholder, the result is the text, a newline,
                    // then "A1". An empty or null errMsg leaves the resource text unchanged.
                    if (ret.contains("^d^"))
                        ret = ret.replace("^d^", errMsg);
                    else
                        ret += "\n" + errMsg;
                }
            }

            return ret;
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            // Only the constant name is written, so renaming a constant makes previously saved
            // data unreadable. CREATOR restores the constant with valueOf, which throws
            // IllegalArgumentException for an unknown name.
            d.write(name());
        }
        public static final ApiBase.ApiCreator<ErrCode> CREATOR = new ApiBase.ApiCreator<ErrCode>() {
            @Override public ErrCode create(ApiDataIO.ApiDataInput d) { return valueOf(d.readString()); }
            @Override public ErrCode[] newArray(int size) { return new ErrCode[size]; }
        };
        @Override
        final public void writeToParcel(Parcel dest, int flags) { ApiDataIO.ApiParcelOutputWrp p = new ApiDataIO.ApiParcelOutputWrp(dest); save(p, flags); }
        @Override
        public int describeContents() { return 0; }
    }
    public static interface IParam extends TaskInterfaces.ITaskParamParcelable {
        IResult createErrResult(ErrCode errCode, String errMsg);
        /**
         * Fallback for failures without a specific code; Param implements it by delegating to
         * createErrResult.
         */
        IResult createErrorResult();
        IResult createResultUncached(TaskInterfaces.ITaskContext context, TaskInterfaces.ITask task);

        boolean dependsOnLocalCgFiles();
    }
    public static interface IResult extends TaskInterfaces.ITaskResultParcelable {
        ErrCode getErrCode();
        IParam getParam();
    }

    /**
     * Base for concrete params; subclasses still supply createErrResult, createResultUncached,
     * dependsOnLocalCgFiles and serialization.
     */
    public static abstract class Param extends TaskCommon.TaskParam implements IParam {
        public static final String LOADING_TTS_PREFIX = "LOADING_TTS_PREFIX:";

        @Override
        public IResult createErrorResult() {
            // A generic failure maps to UNKNOWN_ERROR with an empty detail, so getMsg returns only
            // the resource text.
            return createErrResult(ErrCode.UNKNOWN_ERROR, "");
        }
    }
    public static abstract class Result extends ApiBase.ApiParcelable implements IResult {
        private final ErrCode errCode;
        private final String errMessage;

        public Result(ErrCode errCode, String errMessage) {
            this.errCode = errCode;
            this.errMessage = errMessage;
        }

        /**
         * Reads fields in the order save writes them: the code first, then the optional message.
         * Subclass constructors must read their own fields after calling this one, matching their
         * save order.
         */
        public Result(ApiDataIO.ApiDataInput d) {
            errCode = d.readObject(ErrCode.CREATOR);
            errMessage = d.readOptString();
        }

        @Override
        public void save(ApiDataIO.ApiDataOutput d, int flags) {
            d.write(errCode, flags);
            d.writeOpt(errMessage);
        }

        @Override
        public ErrCode getErrCode() {
            return errCode;
        }

        public String getErrMessage() {
            return errMessage;
        }

        @Override
        public String generateErrMsg(Context context) {
            // Detail messages beginning with "log:" are left out of this text and surface only
            // through generateErrLog.
            return errCode.getMsg(context, errMessage);
        }

        @Override
        public String generateErrLog(Context context) {
            // Returns the whole message, "log:" prefix included, or null when there is no message
            // or it is meant for display.
            return (errMessage != null && errMessage.startsWith("log:")) ? errMessage : null;
        }

        @Override
        public boolean isValidResult() {
            // Validity comes only from the error code, so results with NO_ERROR_BUT_WARNING are
            // valid too.
            return errCode.isValid();
        }

        @Override
        public boolean isCacheableResult() {
            // Subclasses may override this to refuse caching regardless of the code, as
            // GetDelayInfoResult does.
            return errCode.isCacheable();
        }
    }
    /**
     * Each method builds one param or algorithm-id object from group, place, location, time and
     * search inputs. This lets callers create requests for the departure, journey, autocomplete,
     * vehicle and map functions through one interface.
     */
    public interface IFuncClassesFactory {
        public CmnGroupFunc.GetTtInfosParam createGetTtInfosParam(LocPoint selLocPoint);
        public CmnGroupFunc.GetTtCatsParam createGetTtCatsParam(CmnClasses.IGroupId groupId);
        public CmnGroupFunc.GetPlaceDescParam createGetPlaceDescParam(CmnClasses.IGroupId groupId, CmnPlaces.IPlaceId placeId, LocPoint selLocPoint);

        public CmnGroupFunc.GetVehicleCatsParam createGetVehicleCatsParam(CmnClasses.IGroupId groupId);
        public CmnGroupFunc.GetVehPathParam createGetVehPathParam(CmnClasses.IGroupId groupId, String id);
        public CmnGroupFunc.CheckPoisExistParam createCheckPoisExistParam(CmnClasses.IGroupId groupId, ImmutableList<CmnPlaces.IGroupPoiId> poiIds);

        public CmnGroupFunc.GetTripDetailParam createGetTripDetailParam(CmnClasses.IGroupId groupId, CmnTrips.TripSectionId tripSectionId, LocPoint selLocPoint);
        public CmnGroupFunc.GetJourneySectionDetailsParam createGetJourneySectionDetailsParam(CmnClasses.IGroupId groupId, ImmutableList<CmnTrips.IJourneySectionId> ids, LocPoint selLocPoint);

        public CmnFindDeparturesAlg.FdAlgId createFdAlgId(CmnClasses.IGroupId groupId);
        public CmnFindDeparturesAlg.FdFindDeparturesParam createFdFindDeparturesParam(
                CmnFindDeparturesAlg.FdAlgId algId,
                CmnPlaces.IPlaceId optFromPlaceId,
                CmnPlaces.IPlaceId optToPlaceId,
                LocPoint searchFromLoc,
                DateTime timeFrom,
                boolean includeBefore,
                boolean includeAfter,
                CmnFindDeparturesAlg.FdVehStopDirId vehStopDirId,
                boolean inclNotBegin);

        public CmnFindDeparturesAlg.FdFindStationsAroundParam createFdFindStationsAroundParam(CmnClasses.IGroupId groupId, CmnPlaces.IPlaceId placeId, LocPoint searchMapLocation);
        public CmnFindDeparturesAlg.FdGetStopPreviewsParam createFdGetStopPreviewsParam(
                CmnFindDeparturesAlg.FdAlgId algId,
                CmnPlaces.IPlaceId optFromPlaceId,
                CmnPlaces.IPlaceId optToPlaceId,
                LocPoint locPoint,
                DateTime timeFrom, boolean includeBefore, boolean includeAfter, int radius);

        public CmnFindJourneysAlg.FjAlgId createFjAlgId(CmnClasses.IGroupId groupId);
        public CmnFindJourneysAlg.FjFindJourneysParam createFjFindJourneysParam(CmnFindJourneysAlg.FjAlgId algId, CmnFindJourneysAlg.FjCommonParams cp);
        public CmnFindJourneysAlg.FjFindJourneysOnMapParam createFjFindJourneysOnMapParam(CmnFindJourneysAlg.FjAlgId fjAlgId, CmnFindJourneysAlg.FjCommonParams cp);

        public CmnAutocomplete.AcAlgId createAcAlgId(
                CmnClasses.IGroupId groupId,
                ImmutableList<CmnPlaces.IPlaceId> xPlaceIds,
                ImmutableList<CmnPlaces.IPlaceId> gps4PlaceIds,
                ImmutableList<CmnPlaces.IPlaceId> gps5or6PlaceIds,
                ImmutableList<CmnPlaces.IPlaceId> gps78PlaceIds,
                int gpsZoomMin,
                int gpsZoomMax);
        public CmnAutocomplete.AcGetSuggestionsParam createAcGetSuggestionsParam(
                CmnAutocomplete.AcAlgId acAlgId,
                String searchText, LocPoint selLocPoint,
                boolean locBiased,
                boolean locPoisEnabled,
                ImmutableList<String> placeTypesOpt,
                int maxCount);

        public CmnVehAutocomplete.VaAlgId createVaAlgId(CmnClasses.IGroupId groupId,
                LocPoint selLocPoint);
        public CmnVehAutocomplete.VaGetSuggestionsParam createVaGetSuggestionsParam(CmnVehAutocomplete.VaAlgId vaAlgId,
                String fastSearchNumb,
                int maxCount);

        public CmnPlacesOnMapAlg.PmAlgId createPmAlgId(CmnClasses.IGroupId groupId, ImmutableList<CmnPlaces.ICustomPlace> customPlaces);
        public CmnPlacesOnMapAlg.PmGetPlacesOnMapParam createPmGetPlacesOnMapParam(
                CmnPlacesOnMapAlg.PmAlgId pmAlgId,
                LocPoint mapCenterPos, LocPoint mapSize,
                int zoom);
    }
}
