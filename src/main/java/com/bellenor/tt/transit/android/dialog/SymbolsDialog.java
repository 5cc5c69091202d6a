/*
 * Shows a dialog that lists symbols, each with its description. SymbolsDialogParam.create filters
 * notes into a list of SymbolInfo with no duplicates, and newInstance stores that list in the
 * fragment arguments. build reads the list back, puts symbols that share a description into one
 * table row, and renders each row's symbols through CustomHtml font spans. The value-based equals
 * and hashCode of SymbolInfo drive the duplicate removal in both create and build.
 */
package com.bellenor.tt.transit.android.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.utils.EqualsUtils;
import com.bellenor.tt.cg.an.lib.utils.FragmentUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.google.common.collect.ImmutableList;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SymbolsDialog extends BaseDialogFragment {
	public static final String FRAGMENT_TAG = SymbolsDialog.class.getName();

	
	/**
	 * The param is stored as a parcelable argument, so it survives when the fragment is recreated;
	 * build reads it back from there rather than from a field.
	 */
	public static SymbolsDialog newInstance(SymbolsDialogParam param) {
		SymbolsDialog r = new SymbolsDialog();
		
		return FragmentUtils.setArgumentParcelable(r, param);
	}

	
	@Override
	protected Builder build(Builder b, Bundle savedInstanceState) {
		SymbolsDialogParam param = FragmentUtils.getArgumentParcelable(this);
		
		// group symbols info
		ArrayList<ArrayList<SymbolInfo>> groupedSymbols = new ArrayList<ArrayList<SymbolInfo>>();
		// groupedSymbols keeps the order in which each description is first seen, while this map
		// finds the existing list for a description. Symbols A "x", B "y", C "x" give the rows [A,
		// C] and [B].
		HashMap<String, ArrayList<SymbolInfo>> descr2GroupedSymbolsMap = new HashMap<String, ArrayList<SymbolInfo>>();
		// Skips entries equal in all four fields, so a symbol repeated in the param is listed only
		// once in its row.
		HashSet<SymbolInfo> symbolsAddedMap = new HashSet<SymbolInfo>();
		for (SymbolInfo s : param.getSymbolInfos()) {
    		if (symbolsAddedMap.contains(s))
    			continue;
    		
    		symbolsAddedMap.add(s);
    		
    		if (!descr2GroupedSymbolsMap.containsKey(s.getText())) {
    			ArrayList<SymbolInfo> newList = new ArrayList<SymbolInfo>();
    			groupedSymbols.add(newList);
    			descr2GroupedSymbolsMap.put(s.getText(), newList);
    		}
    		ArrayList<SymbolInfo> list = descr2GroupedSymbolsMap.get(s.getText());
    		
    		list.add(s);
		}

		b.setTitle(R.string.symbols);
		
		// Inflated with no parent because the whole view is handed to the builder, which places
		// it.
		View view = getActivity().getLayoutInflater().inflate(R.layout.symbols_table, null);
		ViewGroup table = (ViewGroup)view.findViewById(R.id.table);
		
		for (ArrayList<SymbolInfo> list : groupedSymbols) {
		
    		// attachToRoot is false so the row can be filled first; it is attached explicitly only
    		// after its label and value are set.
    		View row = getActivity().getLayoutInflater().inflate(R.layout.symbols_table_row, table, false);
    		// Joins the row's symbols with ", ", wraps the result in the font tag and parses it
    		// into spans for the label. The value column shows the first symbol's text, which
    		// every symbol in the list shares.
    		StringBuilder symbolStrSb = new StringBuilder();
    		for (SymbolInfo s : list) {
    			if (symbolStrSb.length() > 0)
    				symbolStrSb.append(", ");
    			
    			// A font char of 0 means there is none, so the plain symbol string is shown
    			// instead. Otherwise the symbol is appended after the font char only when its flag
    			// asks for it.
    			if (s.getTtFontChar() != 0) {
    				symbolStrSb.append(CustomHtml.getTtFontChar(s.getTtFontChar()));
	    			if (s.getShowSymbolAfterTtChar())
	    				symbolStrSb.append(s.getSymbol());
    			} else {
    				symbolStrSb.append(s.getSymbol());
    			}
    		}
    		
    		((TextView)row.findViewById(R.id.label)).setText(CustomHtml.fromHtmlWithCustomSpans(
    			getActivity(), 
    			CustomHtml.getTtFontHtmlTag(symbolStrSb.toString())
    		));
    		((TextView)row.findViewById(R.id.value)).setText(list.get(0).getText());
    		
    		table.addView(row);
		}
		
		b.setView(view);
		return b;
	}
	
	
	
	
	
	
    /**
     * Carries the ordered symbol list to the dialog through the fragment arguments.
     */
    public static class SymbolsDialogParam extends ApiBase.ApiParcelable {
    	public static final ApiBase.ApiCreator<SymbolsDialogParam> CREATOR = new ApiBase.ApiCreator<SymbolsDialogParam>() {
    		public SymbolsDialogParam create(ApiDataIO.ApiDataInput d) { return new SymbolsDialogParam(d); }
    		public SymbolsDialogParam[] newArray(int size) { return new SymbolsDialogParam[size]; }
    	};

    	
    	private final ImmutableList<SymbolInfo> symbolInfos;
    	
    	public SymbolsDialogParam(ImmutableList<SymbolInfo> symbolInfos) {
    		this.symbolInfos = symbolInfos;
    	}
    	
    	/**
    	 * Reads back the single list written by save, using the SymbolInfo creator for each
    	 * element.
    	 */
    	public SymbolsDialogParam(ApiDataIO.ApiDataInput d) {
			this.symbolInfos = d.readImmutableList(SymbolInfo.CREATOR);
    	}

    	@Override
    	public void save(ApiDataIO.ApiDataOutput d, int flags) {
    		d.write(symbolInfos, flags);
    	}

    	public ImmutableList<SymbolInfo> getSymbolInfos() {
    		return symbolInfos;
    	}
    	

    	/**
    	 * Keeps only notes whose flags have bit 1 set; bit 4 becomes showSymbolAfterTtChar. Flags
    	 * 5 give a kept symbol shown after its font char, and flags 4 are skipped. Duplicates keep
    	 * their first position.
    	 */
    	public static SymbolsDialogParam create(List<? extends CmnGroupFunc.Note> notes) {
    		HashSet<SymbolInfo> symbolsMap = new HashSet<SymbolInfo>();
    		
    		ImmutableList.Builder<SymbolInfo> b = ImmutableList.builder();
    		for (CmnGroupFunc.Note n : notes) {
        		if ((n.getFlags() & 1) == 0)
        			continue;
        		
        		SymbolInfo s = new SymbolInfo(n.getTtFontChar(), n.getSymbol(), n.getText(), (n.getFlags() & 4) != 0);
        		if (symbolsMap.contains(s))
        			continue;

        		symbolsMap.add(s);
    			b.add(s);
    		}
    		return new SymbolsDialogParam(b.build());
    	}
    }
    
    
    /**
     * Immutable value describing one symbol; it is parcelled field by field and compared by value.
     */
    public static class SymbolInfo extends ApiBase.ApiParcelable {
    	public static final ApiBase.ApiCreator<SymbolInfo> CREATOR = new ApiBase.ApiCreator<SymbolInfo>() {
    		public SymbolInfo create(ApiDataIO.ApiDataInput d) { return new SymbolInfo(d); }
    		public SymbolInfo[] newArray(int size) { return new SymbolInfo[size]; }
    	};
    	
    	private final int ttFontChar;
    	private final String symbol;
    	private final String text;
    	private final boolean showSymbolAfterTtChar;
    	
    	public SymbolInfo(int ttFontChar, String symbol, String text, boolean showSymbolAfterTtChar) {
    		this.ttFontChar = ttFontChar;
    		this.symbol = symbol;
    		this.text = text;
    		this.showSymbolAfterTtChar = showSymbolAfterTtChar;
    	}
    	/**
    	 * Reads the fields in the same order that save writes them; changing either order breaks
    	 * the round trip.
    	 */
    	public SymbolInfo(ApiDataIO.ApiDataInput d) {
    		this.ttFontChar = d.readInt();
    		this.symbol = d.readString();
    		this.text = d.readString();
    		this.showSymbolAfterTtChar = d.readBoolean();
    	}
    	
    	@Override
    	public void save(ApiDataIO.ApiDataOutput d, int flags) {
    		d.write(ttFontChar);
    		d.write(symbol);
    		d.write(text);
    		d.write(showSymbolAfterTtChar);
    	}

    	public int getTtFontChar() { return ttFontChar; }
    	public String getSymbol() { return symbol; }
    	public String getText() { return text; }
    	public boolean getShowSymbolAfterTtChar() { return showSymbolAfterTtChar; }
    	
    	@Override
    	public int hashCode() {
    		// Uses the same four fields as equals, so equal instances hash alike, as the HashSet
    		// duplicate checks require.
    		int prime = 29;
    		int result = 17;
    		result = prime * result + ttFontChar;
    		result = prime * result + EqualsUtils.hashCodeCheckNull(symbol);
    		result = prime * result + EqualsUtils.hashCodeCheckNull(text);
    		result = prime * result + (showSymbolAfterTtChar ? 1 : 0);
    		return result;
    	}
    	
    	@Override
    	public boolean equals(Object o) {
    		if (this == o) return true;
    		if (!(o instanceof SymbolInfo)) return false;
    		SymbolInfo lhs = (SymbolInfo)o;
    		return lhs != null &&
    			ttFontChar == lhs.ttFontChar &&
    			EqualsUtils.equalsCheckNull(symbol, lhs.symbol) &&
    			EqualsUtils.equalsCheckNull(text, lhs.text) &&
    			showSymbolAfterTtChar == lhs.showSymbolAfterTtChar;
    	}
    }
}
