/*
 * Runs HTTP requests for tasks and turns each response into a parcelable result.
 * WsParam.createResultUncached builds the request with createRequest and executes it on one
 * shared, lazily built client, making up to getRetries attempts. It then streams the body into the
 * stream from createOutputStreamOrErrResult, reporting progress and checking cancellation as it
 * goes, and finally hands off to createResult. WsTextParam buffers the body in memory and decodes
 * it to a string, WsUriJsonParam parses that string as a JSON object fetched by GET, and
 * WsJsonJsonParam sends a JSON body by POST. WsFileParam writes the body to a file path and
 * reports its outcome through the status codes of WsFileResult.
 */
package com.bellenor.tt.cg.an.lib.task.ws;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.bellenor.tt.cg.an.lib.R;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.base.CommonClasses;
import com.bellenor.tt.cg.an.lib.task.TaskCommon.TaskParam;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskParamParcelable;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultParcelable;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.LogUtils;
import com.bellenor.tt.cg.an.lib.utils.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.EofSensorInputStream;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WsBase {
	/**
	 * Contract used by createResultUncached: the request comes from createRequest, and the output
	 * target comes from createOutputStreamOrErrResult. A non-null second element in that couple
	 * means an error result to return at once. onCancelOutputStream is called only when a download
	 * is aborted after the stream exists.
	 */
	public interface IWsParam extends ITaskParamParcelable {
		public IWsResult createConnErrResult();
		public HttpUriRequest createRequest(ITaskContext context);
		public int getRetries();
		public boolean getReportDownloadProgress();
		public CommonClasses.Couple<OutputStream, IWsResult> createOutputStreamOrErrResult(ITaskContext context);
		public void onCancelOutputStream(OutputStream out);
		public IWsResult createResult(ITaskContext context, ITask task, HttpResponse response, OutputStream responseStream);
		public IWsResult createResultUncached(ITaskContext context, ITask task);
	}
	/**
	 * isConnectionError lets callers tell transport failures from other failed results.
	 */
	public interface IWsResult extends ITaskResultParcelable {
		@Override
		public IWsParam getParam();
		public boolean isConnectionError();
	}

	public static abstract class WsParam extends TaskParam implements IWsParam {
		/**
		 * Both timeouts are in milliseconds: 6000 for opening the connection and 6000 for waiting
		 * on socket data.
		 */
		private static final int TIMEOUT_CONNECTION = 6000;
		private static final int TIMEOUT_SOCKET = 6000;
		
		/**
		 * Read chunk size for the download loop, and the initial capacity of the in-memory buffer
		 * in WsTextParam.
		 */
		protected static final int BUFFER_SIZE = 1024;
		
		/**
		 * Shared by every WsParam subclass. The synchronized getter ensures that concurrent first
		 * calls build only one client, and ThreadSafeClientConnManager lets that one client serve
		 * parallel execute calls.
		 */
		private static HttpClient httpClient = null;
		private static synchronized HttpClient getClient() {
			if (httpClient == null) {
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_CONNECTION);
				HttpConnectionParams.setSoTimeout(params, TIMEOUT_SOCKET);
				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
			}
			return httpClient;
		}
		
		/**
		 * When this returns false, cancellation is ignored while the body streams and is only
		 * acted on after the whole body has been read.
		 */
		public abstract boolean canCancelWhileDownloading();

		@Override
		public IWsResult createResultUncached(ITaskContext context, ITask task) {
			final String TAG = getClass().getSimpleName();

            final HttpUriRequest request = createRequest(context);

			HttpResponse response = null;
			InputStream input = null;

			LogUtils.d(TAG, "Initiating connection...");

			// Only exceptions are retried; a non-200 status returns the connection error result at
			// once. With getRetries() of 3, attempts run for i = 0, 1 and 2, and an exception at i
			// = 2 gives (2+1) >= 3, so the connection error result is returned.
			for (int i = 0; i < getRetries(); i++) {
				try {
					response = getClient().execute(request);
					int status = response.getStatusLine().getStatusCode();
					
					LogUtils.d(TAG, "status code: " + status);

					if (status != 200) {
						abort(TAG, request, null);
						return createConnErrResult();
					}
					else {
						input = response.getEntity().getContent();
						break;
					}
				}
				catch (Exception e) {
					Log.d(TAG, "retry " + i);

					// Cancellation is checked before the retry limit, so a canceled task yields
					// null rather than a connection error.
					if (task.isCanceled()) {
						Log.d(TAG, "task canceled (1)");
                        abort(TAG, request, null);
						return null;
					}
					if ((i + 1) >= getRetries()) {
						Log.d(TAG, "download exits - cant connect");
						return createConnErrResult();
					}
				}
			}

			if (task.isCanceled() && canCancelWhileDownloading()) {
				Log.d(TAG, "task canceled (2)");
                abort(TAG, request, null);
                return null;
			}

			if (response.getEntity() == null) {
				return createConnErrResult();
			} 
			else {
				// getContentLength is -1 when the length is unknown; the max with 1 keeps the
				// progress division nonzero. With a total of 1, progress is reported at 0 bytes,
				// and after the first chunk the downloaded <= total check suppresses further
				// reports.
				long lenghtOfFile = Math.max(1, response.getEntity().getContentLength());
				
				int count = -1;
				int total = 0;
				byte data[] = new byte[BUFFER_SIZE];
				
				// On error the request is aborted before returning so its connection is released;
				// no output stream exists yet, so nothing is passed to clean up.
				CommonClasses.Couple<OutputStream, IWsResult> outputCouple = createOutputStreamOrErrResult(context);
				if (outputCouple.getSecond() != null) {
					abort(TAG, request, null);
					return outputCouple.getSecond();
				}
				OutputStream output = outputCouple.getFirst();

				try {
					long lastReportTime = 0;
					
					try {
						// lastReportTime starts at 0, so the 500 ms throttle normally lets this
						// initial 0% report through.
						lastReportTime = reportProgressIfCan(task, total, lenghtOfFile, lastReportTime);

						while ((count = input.read(data)) != -1) {
							total += count;

							output.write(data, 0, count);

							lastReportTime = reportProgressIfCan(task, total, lenghtOfFile, lastReportTime);
							
							// cancel after output writed
							if (task.isCanceled() && canCancelWhileDownloading()) {
								Log.d(TAG, "task canceled (3)"); 
					
								abort(TAG, request, output);
								
								return null;
							}
						}

						// After the loop a final report is attempted; if the byte count equals the
						// content length, it reports 10000 regardless of the throttle.
						lastReportTime = reportProgressIfCan(task, total, lenghtOfFile, lastReportTime);

					} catch (Exception e) {
						// A read or write failure aborts with the output stream, so
						// onCancelOutputStream can discard partial data (WsFileParam deletes the
						// file), and the connection error result is returned.
						Log.d(TAG, "download exits - error while downloading");

                        abort(TAG, request, output);

						return createConnErrResult();
					}
				}
				finally {
					// The finally block runs on every exit from the try, including the canceled
					// and error returns. Flush and close errors are ignored, and abortConnection
					// releases the HTTP connection. The cast relies on the entity content being an
					// EofSensorInputStream; otherwise the stack trace is printed.
					try {
						output.flush();
					} catch (Exception e) {
					}
					;
					try {
						output.close();
					} catch (Exception e) {
					}
					;

					try {
						((EofSensorInputStream) input).abortConnection();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// This check ignores canCancelWhileDownloading, so a task canceled at any point
				// never receives a result, even after a complete download.
				if (task.isCanceled()) {
                    abort(TAG, request, output);
					Log.d(TAG, "task canceled (4)");
					return null;
				}

				return createResult(context, task, response, output);
			}
		}

		/**
		 * Progress is sent in hundredths of a percent: 512 of 2048 bytes gives 10000*512/2048 =
		 * 2500. Reports are at least 500 ms apart except the final one where downloaded equals
		 * total. The returned time advances only when a report was sent, so skipped calls keep the
		 * old timestamp.
		 */
		private long reportProgressIfCan(ITask task, long downloadedSize, long totalSize, long lastReportTime) {
			long currTime = SystemClock.elapsedRealtime();
			if (getReportDownloadProgress() && totalSize > 0 && downloadedSize <= totalSize) {
				if (downloadedSize == totalSize || Math.abs(currTime - lastReportTime) >= 500) {
					task.onTaskProgress((int)(10000L * downloadedSize / totalSize), "WsParam.downloading");
				}
				else currTime = lastReportTime;
			}
			else currTime = lastReportTime;
			
			return currTime;
		}

        /**
         * The output stream is handed to onCancelOutputStream before the request is aborted. Both
         * steps swallow and log exceptions, so callers can always go on to return their own
         * result.
         */
        private void abort(String tag, HttpUriRequest request, OutputStream optOutStream) {
            if (optOutStream != null) {
                try {
                    onCancelOutputStream(optOutStream);
                } catch (Exception ex) {
                    Log.e(tag, "abort failed (1)", ex);
                }
            }

            try {
                request.abort();
            } catch (Exception ex) {
                Log.e(tag, "abort failed (2)", ex);
            }
        }
	}

	/**
	 * useGZipForResponse controls whether requests ask for gzip. The string overload of
	 * createResult receives the decoded body text.
	 */
	public interface IWsTextParam extends IWsParam {
		public boolean useGZipForResponse();
		public IWsTextResult createResult(ITaskContext context, ITask task, String responseStr);
	}
	public interface IWsTextResult extends IWsResult {
		@Override
		public IWsTextParam getParam();
	}

	/**
	 * Collects the whole body in memory and never reports download progress; subclasses supply the
	 * request and build results from the decoded string.
	 */
	public static abstract class WsTextParam extends WsParam implements IWsTextParam {
		private static final String TAG = WsTextParam.class.getSimpleName();

		@Override
		public boolean getReportDownloadProgress() {
			return false;
		}

		@Override
		public CommonClasses.Couple<OutputStream, IWsResult> createOutputStreamOrErrResult(ITaskContext context) {
			return new CommonClasses.Couple<OutputStream, IWsResult>(new ByteArrayOutputStream(BUFFER_SIZE), null);
		}

		@Override
		public void onCancelOutputStream(OutputStream out) {
		}

		/**
		 * The charset comes from the entity's content type and defaults to UTF-8. The body is
		 * gunzipped first when Content-Encoding contains "gzip". Any exception, including a
		 * missing entity, becomes the connection error result.
		 */
		@Override
		public IWsResult createResult(ITaskContext context, ITask task, HttpResponse response, OutputStream responseStream) {
			IWsResult ret;
			
			try {
				StatusLine status = response.getStatusLine();
				HttpEntity responseEntity = response.getEntity();
				
				if (responseEntity == null) {
					Log.e(TAG, "Invalid response from server: responseEntity == null, " + status.toString());
					throw new IOException("Invalid response from server: responseEntity == null, " + status.toString());
				}
				
				Header contentEncoding = responseEntity.getContentEncoding();
				
				String charSet = EntityUtils.getContentCharSet(responseEntity);
				if (charSet == null) charSet = HTTP.UTF_8;
				
				String responseStr;
				if ((contentEncoding != null) && contentEncoding.getValue().contains("gzip")) {
					LogUtils.d(TAG, "HttpResult gzipped");
					responseStr = WebUtils.decodeGZippedString(((ByteArrayOutputStream)responseStream).toByteArray(), charSet);
				}
				else {
					responseStr = ((ByteArrayOutputStream)responseStream).toString(charSet);
				}
				
				ret = createResult(context, task, responseStr);
				
			} catch (Exception e) {
				Log.e(TAG, "Error while decoding response", e);
				ret = createConnErrResult();
			}
			
			return ret;
		}
	}

	public interface IWsUriJsonParam extends IWsTextParam {
		public String getUri(ITaskContext context);
		public IWsUriJsonResult createResult(ITaskContext context, ITask task, JSONObject response) throws JSONException;
	}
	public interface IWsUriJsonResult extends IWsTextResult {
		@Override
		public IWsUriJsonParam getParam();
	}

	/**
	 * Builds a GET to getUri that accepts JSON and adds Accept-encoding gzip when
	 * useGZipForResponse is true.
	 */
	public static abstract class WsUriJsonParam extends WsTextParam implements IWsUriJsonParam {
		@Override
		public HttpUriRequest createRequest(ITaskContext context) {
			final HttpGet request = new HttpGet(getUri(context));
			request.setHeader("Accept", "application/json");
			if (useGZipForResponse()) request.setHeader("Accept-encoding", "gzip");
			return request;
		}
		
		/**
		 * Malformed JSON is reported as a connection error. The cast requires the subclass's
		 * createConnErrResult to return an IWsUriJsonResult; otherwise it throws
		 * ClassCastException.
		 */
		public IWsUriJsonResult createResult(ITaskContext context, ITask task, String responseStr) {
			try {
				final JSONObject response = new JSONObject(responseStr);
				return createResult(context, task, response);
			} 
			catch (JSONException e) {
				return (IWsUriJsonResult)createConnErrResult();
			}
		}
	}

	public interface IWsJsonJsonParam extends IWsUriJsonParam {
		public JSONObject getPostContent(ITaskContext context) throws JSONException;
	}
	public interface IWsJsonJsonResult extends IWsUriJsonResult {
		@Override
		public IWsJsonJsonParam getParam();
	}

	/**
	 * Same as the GET variant, but it POSTs the JSON from getPostContent as a UTF-8 body with
	 * Content-Type application/json.
	 */
	public static abstract class WsJsonJsonParam extends WsUriJsonParam implements IWsJsonJsonParam {
		private static final String TAG = WsJsonJsonParam.class.getSimpleName();

		@Override
		public HttpUriRequest createRequest(ITaskContext context) {
			final HttpPost request = new HttpPost(getUri(context));
			request.setHeader("Accept", "application/json");
			if (useGZipForResponse()) request.setHeader("Accept-encoding", "gzip");

			JSONObject postContent;
			// createRequest runs before the retry loop, so these RuntimeExceptions propagate out
			// of createResultUncached instead of becoming connection error results.
			try {
				postContent = getPostContent(context);
			} catch (JSONException e) {
				Log.wtf(TAG, e);
				throw new RuntimeException(e);
			}

			StringEntity se;
			try {
				// The JSON text is encoded as UTF-8.
				se = new StringEntity(postContent.toString(), HTTP.UTF_8);
			} catch (UnsupportedCharsetException e) {
				Log.wtf(TAG, e);
				throw new RuntimeException(e);
			}

			se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
			request.setEntity(se);
			return request;
		}

		/**
		 * Narrows the parsed result's type. The cast holds only if the JSON overload of
		 * createResult and createConnErrResult return IWsJsonJsonResult.
		 */
		public IWsJsonJsonResult createResult(ITaskContext context, ITask task, String responseStr) {
			return (IWsJsonJsonResult)super.createResult(context, task, responseStr);
		}
	}

	public interface IWsFileParam extends IWsParam {
		public String getUri(ITaskContext context);
		public IWsFileResult createFileErrResult();
		public String getFileDest(ITaskContext context);
	}
	public interface IWsFileResult extends IWsResult {
		@Override
		public IWsFileParam getParam();
		public boolean isFileError();
	}

	/**
	 * Downloads uri into the file at fileDest with 3 attempts, progress reporting and
	 * cancel-while-downloading enabled. The immutable fields feed equals and hashCode, so equal
	 * params describe the same download.
	 */
	public static class WsFileParam extends WsParam implements IWsFileParam {
		public static final ApiCreator<WsFileParam> CREATOR = new ApiCreator<WsFileParam>() {
            @Override
            public WsFileParam create(ApiDataInput d) { return new WsFileParam(d); }

            @Override
            public WsFileParam[] newArray(int size) { return new WsFileParam[size]; }
        };

		private final String uri;
		private final String fileDest;
		private final int taskClassId;

		public WsFileParam(String uri, String fileDest, int taskClassId) {
			this.uri = uri;
			this.fileDest = fileDest;
			this.taskClassId = taskClassId;
		}

        /**
         * Must read fields in the same order that save writes them: uri, fileDest, taskClassId.
         */
        public WsFileParam(ApiDataInput d) {
            this.uri = d.readString();
            this.fileDest = d.readString();
            this.taskClassId = d.readInt();
        }

        @Override
        public void save(ApiDataOutput d, int flags) {
            d.write(uri);
            d.write(fileDest);
            d.write(taskClassId);
        }

        public String getUri() { return uri; }
        public String getFileDest() { return fileDest; }
        public int getTaskClassId() { return taskClassId; }

		/**
		 * Combines the same three fields that equals compares, keeping equal params hashing alike.
		 */
		@Override
		public int hashCode() {
			int ret = 17;
			ret = 29 * ret + EqualsUtils.hashCodeCheckNull(uri);
			ret = 29 * ret + EqualsUtils.hashCodeCheckNull(fileDest);
			ret = 29 * ret + taskClassId;
			return ret;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof WsFileParam)) return false;
			
			WsFileParam lhs = (WsFileParam)o;
			return
					lhs != null &&
					EqualsUtils.equalsCheckNull(uri, lhs.uri) &&
					EqualsUtils.equalsCheckNull(fileDest, lhs.fileDest) &&
					taskClassId == lhs.taskClassId;
		}

		@Override
		public int getRetries() { return 3; }
		@Override
		public HttpUriRequest createRequest(ITaskContext context) { return new HttpGet(getUri(context)); }
		@Override
		public String getUri(ITaskContext context) { return uri; }
		@Override
		public boolean canCancelWhileDownloading() { return true; }
		@Override
		public boolean getReportDownloadProgress() { return true; }

	    @Override
	    public String getFileDest(ITaskContext context) { return fileDest; }
		
		@Override
		public CommonClasses.Couple<OutputStream, IWsResult> createOutputStreamOrErrResult(ITaskContext context) {
			try {
				return new CommonClasses.Couple<OutputStream, IWsResult>(new FileOutputStream(getFileDest()), null);
			} catch (FileNotFoundException e) {
				return new CommonClasses.Couple<OutputStream, IWsResult>(null, new WsFileResult(this, WsFileResult.RESULT_FILE_ERROR));
			}
		}

		@Override
		public void onCancelOutputStream(OutputStream out) {
			// Closes the stream before deleting, so a partial file from a canceled or failed
			// download is removed; failures are only logged.
			try {
				out.close();
				
				File f = new File(fileDest);
				f.delete();
			}
			catch (Exception ex) {
				Log.e(getClass().getSimpleName(), "onCancelOutputStream failed", ex);
			}
		}

        /**
         * The bytes are already in the file by this point, so success needs nothing from the
         * response.
         */
        @Override
        public IWsResult createResult(ITaskContext context, ITask task, HttpResponse response, OutputStream responseStream) {
            return new WsFileResult(this, WsFileResult.RESULT_OK);
        }

		@Override
		public IWsFileResult createErrorResult() {
			return new WsFileResult(this, WsFileResult.RESULT_UNKNOWN_ERROR);
		}

        @Override
        public IWsFileResult createConnErrResult() {
            return new WsFileResult(this, WsFileResult.RESULT_CONN_ERROR);
        }

		@Override
		public IWsFileResult createFileErrResult() {
			return new WsFileResult(this, WsFileResult.RESULT_FILE_ERROR);
		}
	}

	/**
	 * resultType holds one of the RESULT_ codes; each is-method tests for one of them.
	 */
	public static class WsFileResult extends ApiParcelable implements IWsFileResult {
        public static final ApiCreator<WsFileResult> CREATOR = new ApiCreator<WsFileResult>() {
            @Override
            public WsFileResult create(ApiDataInput d) { return new WsFileResult(d); }

            @Override
            public WsFileResult[] newArray(int size) { return new WsFileResult[size]; }
        };

		public static final int RESULT_OK = 0;
		public static final int RESULT_CONN_ERROR = 1;
		public static final int RESULT_FILE_ERROR = 2;
		public static final int RESULT_UNKNOWN_ERROR = -1;

		private final WsFileParam param;
		private final int resultType;

		public WsFileResult(WsFileParam param, int resultType) {
			this.param = param;
			this.resultType = resultType;
		}

        /**
         * Reads the param and then the code, in the order save writes them.
         */
        public WsFileResult(ApiDataInput d) {
            this.param = d.readObject(WsFileParam.CREATOR);
            this.resultType = d.readInt();
        }

        @Override
        public void save(ApiDataOutput d, int flags) {
            d.write(param, flags);
            d.write(resultType);
        }

		@Override
		public WsFileParam getParam() { return param; }

		public int getResultType() { return resultType; }

		@Override
		public boolean isConnectionError() { return resultType == RESULT_CONN_ERROR; }
		@Override
		public boolean isFileError() { return resultType == RESULT_FILE_ERROR; }
		@Override
		public boolean isValidResult() { return resultType == RESULT_OK; }
		/**
		 * File results are never marked cacheable.
		 */
		@Override
		public boolean isCacheableResult() { return false; }

		@Override
		public String generateErrMsg(Context context) {
			final String errMsg;
			// RESULT_OK gives an empty message. A code outside the four constants throws, so any
			// new code needs a case here.
			switch (resultType) {
			case RESULT_UNKNOWN_ERROR:
				errMsg = context.getResources().getString(R.string.err_unknown_error);
				break;
			case RESULT_OK:
				errMsg = "";
				break;
			case RESULT_CONN_ERROR:
				errMsg = context.getResources().getString(R.string.err_connection_error);
				break;
			case RESULT_FILE_ERROR:
				errMsg = context.getResources().getString(R.string.err_file_error);
				break;
			default:
				throw new RuntimeException("Not implemented");
			}
			return errMsg;
		}

		@Override
		public String generateErrLog(Context context) { return null; }
	}
}
