package com.bellenor.tt.cg.an.lib.base;

import android.os.Parcel;
import android.os.Parcelable;

public class ApiBase {

	/**
	 * An object that writes itself with save; its class reads it back through a static CREATOR
	 * (an ApiCreator) in the same field order.
	 */
	public static interface IApiObject {
		void save(ApiDataIO.ApiDataOutput d, int flags);
	}

	public static interface IApiParcelable extends IApiObject, Parcelable {
	}

	public static abstract class ApiParcelable implements IApiParcelable {
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			save(new ApiDataIO.ApiParcelOutputWrp(dest), flags);
		}

		@Override
		public int describeContents() {
			return 0;
		}
	}

	public static abstract class ApiCreator<T> implements Parcelable.Creator<T> {
		public abstract T create(ApiDataIO.ApiDataInput d);

		@Override
		public T createFromParcel(Parcel source) {
			return create(new ApiDataIO.ApiParcelInputWrp(source));
		}
	}
}
