/*
 * Shows a popup screen with a grid of eSert entries that the caller passes in as a serialized list
 * of string maps. onCreate picks a tablet or phone layout, wires the close button and then fills
 * the grid. A tap goes to EsertItemClickListener, which writes selectedIndex and targetUrl back
 * into this activity and builds the confirm dialog held in the package-visible dialog fields.
 */
package com.veltelin.abcco40.secure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.veltelin.abcco40.R;
import com.veltelin.abcco40.system.AppUtils;
import com.veltelin.abcco40.widget.EsertsGridAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EsertsActivity extends Activity {
	
	/**
	 * Position of the last tapped grid cell, set by EsertItemClickListener.
	 */
	int selectedIndex;

	AlertDialog confirmDialog = null;
	AlertDialog.Builder confirmDialogBuilder = null;
	private boolean isTablet = true;
	private List<Map<String, String>> esertList = null;
	private GridView gridView = null;
	/**
	 * Overwritten on every tap with the tapped item's target URL, which may be empty.
	 */
	String targetUrl = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		isTablet = getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			setContentView(R.layout.activity_eserts_large_screen);
		} else {
			setContentView(R.layout.activity_eserts_small_screen);
		}
		overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.slide_top_to_bottom);
		
		Button btnCloseEsert = (Button)findViewById(R.id.button_dismiss_esert);
		btnCloseEsert.setOnClickListener(new EsertsCloseListener(this));

		//	Populate eSerts grid after determining platform
		populateGrid();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A touch reported as outside the window closes the popup; all other events get the
		// default handling.
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			finish();
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void populateGrid() {

		// Get eSerts list from calling activity
		Intent intent = getIntent();
		esertList = (List<Map<String, String>>) intent.getSerializableExtra("EsertsList");
		
		// On tablets a list of 1 or 4 entries gets one extra entry whose values are all empty; for
		// example 4 entries become 5, which the three-column grid below lays out as a row of 3 and
		// a row of 2.
		if (isTablet && (esertList.size() == 1 || esertList.size() == 4)) {
			Map<String, String> transparentBox = new HashMap<String, String>();
			transparentBox.put("ItemNo", "");
			transparentBox.put("ImageURL", "");
			transparentBox.put("TargetURL", "");
			transparentBox.put("Description", "");
			esertList.add(transparentBox);
		}

		GridView grid = (GridView) findViewById(R.id.gridview_eserts);
		EsertsGridAdapter adapter = new EsertsGridAdapter(this, esertList, isTablet);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new EsertItemClickListener(this, adapter));
		
		int imageCount = esertList.size();
		
		if (isTablet) {

			//	Define the column width for the large screen grid
			int colWidth = AppUtils.dpToPx(160);
			
			// Three fixed columns; if dpToPx turns 160 into 320 pixels, the grid and the header
			// are both 960 pixels wide.
			int gridWidth = colWidth * 3; 

			RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.relativelayout_eserts_header);
			headerLayout.setLayoutParams(new LinearLayout.LayoutParams(gridWidth, LayoutParams.WRAP_CONTENT));

			headerLayout.setLayoutParams(new LinearLayout.LayoutParams(gridWidth, LayoutParams.WRAP_CONTENT));
    		
    		grid.setNumColumns(3);
    		grid.setVerticalScrollBarEnabled(false);

			RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(gridWidth, LayoutParams.WRAP_CONTENT);
			grid.setLayoutParams(relParams);

		}
		else {

			//	Make popup windows occupy large proportion of screen
			int popupWidth = AppUtils.dpToPx(280);
			int popupHeight = AppUtils.dpToPx(250);
			
			LinearLayout gridLayout = (LinearLayout) findViewById(R.id.linearLayout_eserts);

			grid.setNumColumns(1);
			// On phones entries stack in one column, and the scroll bar is shown without fading
			// only when there is more than one entry.
			if (imageCount > 1) {

				grid.setScrollbarFadingEnabled(false);
		    	grid.setVerticalScrollBarEnabled(true);
		    	
			} else {

				grid.setVerticalScrollBarEnabled(false);
			}
			gridLayout.setLayoutParams(new FrameLayout.LayoutParams(popupWidth, popupHeight));

		}
		
	}
}
