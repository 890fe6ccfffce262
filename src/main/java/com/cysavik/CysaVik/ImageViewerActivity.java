/*
 * Loads the photo and video messages of one conversation from the database and shows them either
 * as a grid of thumbnails or as one photo full size. The two views share the layout, and switching
 * between them only toggles which one is visible. initOnGrid records whether the grid is the place
 * to return to, so back and up go from a photo to the grid only when the grid was opened first or
 * asked for at start. Taps on grid cells go through open, which sends videos to an external player
 * and photos to showPhoto.
 */
package com.cysavik.CysaVik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.entity.Mensaje;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.service.DBManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * Photos and videos of one conversation (extra "codigo"), under the extra "title". With
 * "initOnGrid" it starts on the grid of thumbnails; otherwise it shows the photo "photoName". A
 * photo opens full size, a video in the video player.
 */
public class ImageViewerActivity extends C2WActivity {

	private GridView grid;
	private ImageView imageFull;
	private boolean initOnGrid;
	/**
	 * Backing list of the grid adapter, filled once in onCreate; the click listener reads it by
	 * position, so its order must stay the adapter's order.
	 */
	private final ArrayList<Mensaje> media = new ArrayList<Mensaje>();
	/** Square thumbnails, as they are; the app's default options round the images (avatars) */
	private final DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).considerExifParams(true).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);
		grid = (GridView) findViewById(R.id.image_grid);
		imageFull = (ImageView) findViewById(R.id.image_full);

		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		initOnGrid = extras.getBoolean("initOnGrid", false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (extras.getString("title") != null) {
			getSupportActionBar().setTitle(extras.getString("title"));
		}

		// An unknown code or a missing "codigo" extra leaves media empty, so the grid is simply
		// blank instead of failing.
		Conversacion conv = ChadApplication.INSTANCE.getConversacion(extras.getString("codigo"));
		if (conv != null) {
			for (Mensaje m : DBManager.getInstance().readMediaMensajes(conv.getIdConv())) {
				// Only types "1" and "2" that carry a file name are kept; open treats "2" as a
				// video and any other kept type as a photo, and the message text is used as the
				// file name.
				if (("1".equals(m.getTipo()) || "2".equals(m.getTipo())) && m.getMessage() != null) {
					media.add(m);
				}
			}
		}

		// 100 dp converted to pixels for the screen density, e.g. 200 px at density 2.0; each cell
		// is that tall while its width fills the column.
		final int cellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
		grid.setAdapter(new ArrayAdapter<Mensaje>(this, 0, media) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView thumb = (ImageView) convertView;
				if (thumb == null) {
					thumb = new ImageView(getContext());
					thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
					thumb.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
				}
				// Photos and videos alike are shown from "<name>.thumb.jpg" in the thumbnail
				// folder.
				File file = new File(AppConstants.FILE_THUMB, getItem(position).getMessage() + ".thumb.jpg");
				ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), thumb, options);
				return thumb;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(media.get(position));
			}
		});

		// From a single photo, a tap shows the others
		imageFull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From now on the grid is the return point, so a photo opened from it goes back to
				// it on back or up.
				initOnGrid = true;
				showGrid();
			}
		});

		// The grid is also the fallback when no photo name was passed, so the full image view
		// never starts empty.
		if (initOnGrid || extras.getString("photoName") == null) {
			showGrid();
		} else {
			showPhoto(extras.getString("photoName"));
		}
	}

	private void open(Mensaje m) {
		if ("2".equals(m.getTipo())) {
			File video = new File(AppConstants.FILE_VIDEO, m.getMessage());
			// A video not yet on disk does nothing on tap.
			if (video.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(video), "video/*");
				startActivity(intent);
			}
		} else {
			showPhoto(m.getMessage());
		}
	}

	private void showGrid() {
		imageFull.setVisibility(View.GONE);
		grid.setVisibility(View.VISIBLE);
	}

	private void showPhoto(String photoName) {
		File photo = new File(AppConstants.FILE_IMAGE, photoName);
		if (!photo.exists()) {
			// Not downloaded yet: its thumbnail is all there is
			photo = new File(AppConstants.FILE_THUMB, photoName + ".thumb.jpg");
		}
		ImageLoader.getInstance().displayImage(Uri.fromFile(photo).toString(), imageFull, options);
		grid.setVisibility(View.GONE);
		imageFull.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// A photo opened from the grid goes back to the grid
		if (initOnGrid && imageFull.getVisibility() == View.VISIBLE) {
			showGrid();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes through onBackPressed, so from a photo it returns to the grid like the back key
		// does.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
