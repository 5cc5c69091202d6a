/*
 * Keeps a saved, file-backed list of journey parameters, with favorites as a prefix followed by
 * recent-history entries, plus the last parameter used. The constructor loads the state through a
 * callback that reads either the version-1 layout or the current layout. Each mutator builds a new
 * immutable list, adjusts the favorites count if needed and starts an asynchronous write through
 * the same callback. All accessors and mutators synchronize on the instance, which is also the
 * lock handed to the file info.
 */
package com.bellenor.tt.transit.android.db;

import static com.bellenor.tt.cg.an.lib.utils.EqualsUtils.equalsCheckNull;
import static com.bellenor.tt.cg.an.lib.utils.FileUtils.readObjsFromFile;
import static com.bellenor.tt.cg.an.lib.utils.FileUtils.writeObjsToFileAsync;

import android.content.Context;

import com.bellenor.tt.cg.an.cmn.CmnClasses.IGroupId;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceDesc;
import com.bellenor.tt.cg.an.cmn.CmnPlaces.IPlaceId;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiCreator;
import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataInput;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO.ApiDataOutput;
import com.bellenor.tt.cg.an.lib.utils.FileUtils.FileObjsCallback;
import com.bellenor.tt.cg.an.lib.utils.FileUtils.FileObjsStaticInfo;
import com.bellenor.tt.transit.android.common.FjCommonClasses.FjParam;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.google.common.collect.ImmutableList;

public class FjParamsDb
{
	/**
	 * Bounds how far into the old list add keeps entries: once the new item is placed, old items
	 * are copied only while their old index is below favItemsCount plus this value.
	 */
	private static final int MAX_HIST_ITEMS = 15;
	
	/**
	 * getLock() returns this, so the file helper gets the same monitor that the synchronized
	 * methods hold.
	 */
	private final FileObjsStaticInfo info = new FileObjsStaticInfo(getLock(), "FjParamsDb.obj", 2, true);
	private final FileObjsCallback fileObjsCallback = new FileObjsCallback()
	{
		// Empty state used when there is nothing to load: no last parameter, no items and no
		// favorites.
		public void setDefaults()
		{
			lastParam = null;
			items = ImmutableList.of();
			favItemsCount = 0;
		}
		
		public void readObjects(ApiDataInput input)
		{
			if (input.getDataVersion() == 1)
			{
				// The version-1 layout stores a presence flag and then the parameter in its legacy
				// form, and each list entry follows the same legacy encoding.
				lastParam = input.readBoolean() ? FjParam.loadFromV1(input) : null;
				final ImmutableList.Builder<SavedFjParam> builder = ImmutableList.builder();
				final int inputSize = input.readInt();
				for (int i = 0; i < inputSize; i++) builder.add(SavedFjParam.loadFromV1(input));
				FjParamsDb.this.items = builder.build();
			}
			else
			{
				lastParam = input.readOptObject(FjParam.CREATOR);
				items = input.readImmutableList(SavedFjParam.CREATOR);
			}
			// The favorites count follows the list in both layouts, matching the order in
			// writeObjects.
			favItemsCount = input.readInt();
		}
		
		public void writeObjects(ApiDataOutput output)
		{
			// The write order must match the non-version-1 branch of readObjects: optional last
			// parameter, then the list, then the count.
			output.writeOpt(lastParam, 0);
			output.write(items, 0);
			output.write(favItemsCount);
		}		
	};	
	
	private final Context context;
	private FjParam lastParam;
	private ImmutableList<SavedFjParam> items;
	private int favItemsCount;

	public FjParamsDb(GlobalContext gct)
	{
		this.context = gct.getAndroidContext();
		// Loads synchronously, so the fields are set before any other method can use them.
		readObjsFromFile(context, info, fileObjsCallback);
	}
	
	private void flushAsync()
	{
		writeObjsToFileAsync(context, info, fileObjsCallback);
	}	
	
	public Object getLock()
	{
		return this;
	}
	
	public synchronized FjParam getLastParam()
	{
		return lastParam;
	}
	
	public synchronized ImmutableList<SavedFjParam> getItems()
	{
		return items;
	}
	
	public synchronized int getFavItemsCount()
	{
		return favItemsCount;
	}	
	
	public synchronized int getHistItemsCount()
	{
		// History is everything after the favorites prefix; for example, 5 items with 2 favorites
		// gives 3.
		return items.size() - favItemsCount;
	}	
		
	public synchronized void setLastParam(FjParam lastParam)
	{
		// Comparison is null-aware, and a write happens only when the value really changes.
		if (!equalsCheckNull(this.lastParam, lastParam))
		{
			this.lastParam = lastParam;
			flushAsync();
		}
	}
	
	// The new item goes to the top of the history part (after favorites), replacing any item with the same places;
	// older history items beyond the limit are dropped
	public synchronized void add(FjParam param, IGroupId groupId)
	{
		// Set without comparing; add always flushes.
		lastParam = param;
		
		final SavedFjParam item = new SavedFjParam(param, groupId, System.currentTimeMillis());
		final ImmutableList.Builder<SavedFjParam> builder = ImmutableList.builder();
		boolean added = false;
		for (int i = 0; i < items.size(); i++)
		{
			final SavedFjParam oldItem = items.get(i);				
			// Entries are matched by the place ids of their path info. The first match is replaced
			// by the new item at the same position, and later matches are dropped. A matching
			// favorite is replaced inside the prefix, so favItemsCount stays correct.
			if (oldItem.getParam().getPathInfo().placeIdsEquals(item.getParam().getPathInfo()))
			{
				if (!added)
				{
					added = true;
					builder.add(item);
				}
			}
			else if (!added && i >= favItemsCount)
			{
				// Reached at the first history index when nothing matched earlier, so the new item
				// goes to the top of history.
				added = true;
				builder.add(item);
				// Makes the loop revisit old item i, which is then kept in the next branch.
				i--;
			}
			else if (i < favItemsCount + (added ? MAX_HIST_ITEMS : MAX_HIST_ITEMS - 1))
			{
				// For example, with 2 favorites, old history entries at indexes 2 to 16 survive,
				// apart from matches.
				builder.add(oldItem);
			}
		}
		// There was no history and no match, for example an empty list, so the new item is
		// appended as the first history entry.
		if (!added) builder.add(item);				
		items = builder.build();
		
		flushAsync();
	}
	
	public synchronized void removeAt(int itemIndex)
	{
		final ImmutableList.Builder<SavedFjParam> builder = ImmutableList.builder();
		for (int i = 0; i < items.size(); i++)
		{
			if (i != itemIndex) builder.add(items.get(i));
		}
		items = builder.build();
		
		// Removing a favorite shrinks the prefix; removing a history item leaves the count alone.
		if (itemIndex < favItemsCount) favItemsCount--;
		
		flushAsync();
	}
	
	public synchronized void clearHistory()
	{
		// With no history entries there is nothing to rebuild or write.
		if (items.size() > favItemsCount)
		{
			final ImmutableList.Builder<SavedFjParam> builder = ImmutableList.builder();
			for (int i = 0; i < favItemsCount; i++) builder.add(items.get(i));
			items = builder.build();
			
			flushAsync();
		}	
	}
	
	public synchronized void addToFavorites(int itemIndex)
	{
		if (itemIndex >= favItemsCount)
		{
			final ImmutableList.Builder<SavedFjParam> builder = ImmutableList.builder();
			int i;
			for (i = 0; i < favItemsCount; i++) builder.add(items.get(i));
			// The chosen item becomes the last favorite, and the rest keep their order without it.
			// For example, with favorites=1 and [A,B,C,D], index 2 gives [A,C,B,D] and
			// favorites=2.
			builder.add(items.get(itemIndex));
			for (i = favItemsCount; i < items.size(); i++)
			{
				if (i != itemIndex) builder.add(items.get(i));
			}
			items = builder.build();
			
			favItemsCount++;
			
			flushAsync();
		}
	}
	
	public synchronized void removeFromFavorites(int itemIndex)
	{
		if (itemIndex < favItemsCount)
		{
			final ImmutableList.Builder<SavedFjParam> builder = ImmutableList.builder();
			int i;
			for (i = 0; i < favItemsCount; i++)
			{
				if (i != itemIndex) builder.add(items.get(i));
			}
			// The item becomes the first history entry. For example, with favorites=2 and [A,B,C],
			// index 0 gives [B,A,C] and favorites=1.
			builder.add(items.get(itemIndex));
			for (i = favItemsCount; i < items.size(); i++) builder.add(items.get(i));
			items = builder.build();
			
			favItemsCount--;
			
			flushAsync();
		}
	}
	
	public synchronized void move(int oldItemIndex, int newItemIndex)
	{
		if (oldItemIndex != newItemIndex)
		{
			final ImmutableList.Builder<SavedFjParam> builder = ImmutableList.builder();
			// Walks the old and new positions together. At the target position it emits the moved
			// item without advancing oldInd, and it skips the item's old slot. For example, moving
			// 0 to 2 in [A,B,C,D] gives [B,C,A,D].
			for (int oldInd = 0, newInd = 0; oldInd < items.size() || newInd < items.size(); )
			{
				if (newInd == newItemIndex)
				{
					builder.add(items.get(oldItemIndex));
					newInd++;
				}
				else if (oldInd != oldItemIndex)
				{
					builder.add(items.get(oldInd));
					newInd++;
					oldInd++;
				}
				else oldInd++;
			}
			items = builder.build();
			
			// Crossing the prefix boundary changes the count. For example, with favorites=1,
			// moving index 3 to 0 makes it 2.
			if (oldItemIndex >= favItemsCount && newItemIndex < favItemsCount) favItemsCount++;
			else if (oldItemIndex < favItemsCount && newItemIndex >= favItemsCount) favItemsCount--;
			
			flushAsync();
		}
	}

	public synchronized void replacePlace(IPlaceId oldPlaceId, IPlaceDesc newPlace)
	{
		boolean changed = false;
		// A first pass decides whether any entry has the place, so nothing is rebuilt or written
		// otherwise.
		for (SavedFjParam savedParam : items) if (savedParam.containsPlace(oldPlaceId)) changed = true;
		if (changed)
		{
			final ImmutableList.Builder<SavedFjParam> builder = ImmutableList.builder();
			for (SavedFjParam savedParam : items)
			{
				if (savedParam.containsPlace(oldPlaceId)) builder.add(savedParam.cloneWithDiffPlace(oldPlaceId, newPlace));
				else builder.add(savedParam);
			}
			items = builder.build();
			
			flushAsync();		
		}
	}

	/**
	 * One saved entry: a parameter, its group id and the time it was last used, written in that
	 * order by save and read back in that order by the input constructor.
	 */
	public static class SavedFjParam extends ApiParcelable
	{
		/**
		 * Reads the version-1 layout: the legacy parameter, then the group id with its name, then
		 * the time.
		 */
		public static SavedFjParam loadFromV1(ApiDataInput input)
		{
			return new SavedFjParam(FjParam.loadFromV1(input),
					(IGroupId)input.readParcelableWithName(),
					input.readLong());
		}
		
	    public static final ApiCreator<SavedFjParam> CREATOR = new ApiCreator<SavedFjParam>()
	    {
	    	public SavedFjParam create(ApiDataInput input) { return new SavedFjParam(input); }
	    	
	    	public SavedFjParam[] newArray(int size){ return new SavedFjParam[size]; }
	    };
		
		private final FjParam param;
		private final IGroupId groupId;
		private final long lastTimeUsed;
		
		public SavedFjParam(FjParam param, IGroupId groupId, long lastTimeUsed)
		{
			// Stores the result of cloneWithDefaultTime rather than the parameter passed in.
			this.param = param.cloneWithDefaultTime();
			this.groupId = groupId;
			this.lastTimeUsed = lastTimeUsed;
		}
		
		public SavedFjParam(ApiDataInput input)
		{
			this.param = input.readObject(FjParam.CREATOR);
			this.groupId = (IGroupId)input.readParcelableWithName();
			this.lastTimeUsed = input.readLong();
		}
		
		@Override
		public void save(ApiDataOutput output, int flags)
		{
			output.write(param, flags);
			output.writeWithName(groupId, flags);
			output.write(lastTimeUsed);
		}
		
		public FjParam getParam()
		{
			return param;
		}
		
		public IGroupId getGroupId()
		{
			return groupId;
		}
		
		public long getLastTimeUsed()
		{
			return lastTimeUsed;
		}
	
		public boolean containsPlace(IPlaceId placeId)
		{
			return param.getPathInfo().containsPlace(placeId);
		}
		
		public SavedFjParam cloneWithDiffPlace(IPlaceId oldPlaceId, IPlaceDesc newPlace)
		{
			// Only the place inside the path info changes; the group id and lastTimeUsed are kept.
			return new SavedFjParam(param.clone(param.getPathInfo().cloneWithDiffPlace(oldPlaceId, newPlace)), groupId, lastTimeUsed);
		}
	}
}
