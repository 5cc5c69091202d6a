/*
 * Request and response types for a download web-service call. CgwsDwnParam carries one ident,
 * which is posted as JSON under "Ident" to the sub-path "download". The reply JSON, or an error
 * code, is turned into a CgwsDwnResult. The result keeps its download links and flags only when
 * isValidResult() holds; otherwise they are null and 0. Both types write themselves to
 * ApiDataOutput and rebuild through CREATOR, so each reading constructor must read fields in the
 * same order that save writes them.
 */
package com.bellenor.tt.transit.android.ws.cg;

import com.bellenor.tt.cg.an.cmn.CmnFuncBase.ErrCode;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgwsDownloads {

	public static class CgwsDwnParam extends CgwsBase.CgwsAuthParam {
		
		/**
		 * Rebuilds a param from data produced by save, by calling the ApiDataInput constructor.
		 */
		public final static ApiCreator<CgwsDwnParam> CREATOR = new ApiCreator<CgwsDwnParam>() {
	        public CgwsDwnParam create(ApiDataInput d) { return new CgwsDwnParam(d); }
	        public CgwsDwnParam[] newArray(int size) { return new CgwsDwnParam[size]; }
	    };
	    
	    private final String ident;
	    
	    public CgwsDwnParam(String ident) {
	    	this.ident = ident;
	    }
	    
		/**
		 * Reads the single string written by save; any change to save must be repeated here.
		 */
		public CgwsDwnParam(ApiDataInput d) {
			this.ident = d.readString();
		}

		@Override
		public void save(ApiDataOutput d, int flags) {
			d.write(ident);
		}

		public String getIdent() { return ident; }

		@Override
		public int hashCode() {
			// Hash covers only ident, matching equals, so two params for the same ident hash and
			// compare alike.
			int hashcode = 17;
			hashcode = hashcode * 29 + EqualsUtils.hashCodeCheckNull(ident);
			return hashcode;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CgwsDwnParam)) return false;
			CgwsDwnParam lhs = (CgwsDwnParam) o;
			if (lhs == null) return false;
			return EqualsUtils.equalsCheckNull(ident, lhs.ident);
		}

		@Override
		public String getSubPath() { return "download"; }

		@Override
		public JSONObject getPostContentAuth(GlobalContext context) throws JSONException {
			final JSONObject ret = new JSONObject();
			ret.put("Ident", ident);
			return ret;
		}

		@Override
		public CgwsDwnResult createResult(GlobalContext context, ITask task, JSONObject json) throws JSONException {
			return new CgwsDwnResult(this, json);
		}

		@Override
		public CgwsDwnResult createErrResult(ErrCode errCode, String errMessage) {
			// Error results carry no links (null) and flags 0, the same state the JSON constructor
			// gives an invalid reply.
			return new CgwsDwnResult(errCode, errMessage, this, null, 0);
		}
		
	}
	
	public static class CgwsDwnResult extends CgwsBase.CgwsResult {
		
        public static final ApiCreator<CgwsDwnResult> CREATOR = new ApiCreator<CgwsDwnResult>() {
            public CgwsDwnResult create(ApiDataInput d) { return new CgwsDwnResult(d); }
            public CgwsDwnResult[] newArray(int size) { return new CgwsDwnResult[size]; }
        };

        /**
         * Bit tested against getFlags(); a reply whose "Flags" value has the low bit set carries
         * it.
         */
        public static final int FLAG_DONT_GENERATE_MSTOP_TRIPS_NOW = 0x1;
        
        private final CgwsDwnParam param;
        private final ImmutableList<String> downloadLinks;
        private final int flags;
        
        public CgwsDwnResult(ErrCode errCode, String errMessage, CgwsDwnParam param, ImmutableList<String> downloadLinks, int flags) {
        	super(errCode, errMessage);
        	
        	this.param = param;
        	this.downloadLinks = downloadLinks;
        	this.flags = flags;
        }

        public CgwsDwnResult(CgwsDwnParam param, JSONObject json) throws JSONException {
            super(json);
         
            this.param = param;
            
            // Links and flags are read only for a valid reply. "DownloadLinks" is required, and
            // getJSONArray throws JSONException if it is absent, while optInt yields 0 when
            // "Flags" is missing.
            if (isValidResult()) {
            	final ImmutableList.Builder<String> downloadLinks = new ImmutableList.Builder<String>();
            	final JSONArray jDownloadLinks = json.getJSONArray("DownloadLinks");
            	for (int i=0;i<jDownloadLinks.length();i++) downloadLinks.add(jDownloadLinks.getString(i));
            	this.downloadLinks = downloadLinks.build();
            	this.flags = json.optInt("Flags");
            } else {
            	this.downloadLinks = null;
            	this.flags = 0;
            }
        }
        
        /**
         * Mirrors save: base fields first, then param, then links and flags only when valid.
         * isValidResult() here depends on the state that super(d) has just read.
         */
        public CgwsDwnResult(ApiDataInput d) {
            super(d);
            
            this.param = d.readObject(CgwsDwnParam.CREATOR);
            if (isValidResult()) {
	            this.downloadLinks = d.readStrings();
	            this.flags = d.readInt();
            } else {
            	this.downloadLinks = null;
            	this.flags = 0;
            }
        }

        public void save(ApiDataOutput d, int flags) {
            super.save(d, flags);
            
            d.write(param, flags);
            // The same validity check as the reader, so invalid results write neither links nor
            // flags and the stream stays aligned.
            if (isValidResult()) {
	            d.writeStrings(downloadLinks);
	            d.write(this.flags);
            }
        }

		public CgwsDwnParam getParam() { return param; }

		public ImmutableList<String> getDownloadLinks() { return downloadLinks; }

		public int getFlags() { return flags; }
		
	}

}
