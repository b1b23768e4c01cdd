/*
 * Lists the external media store's images in a grid, newest first, and returns the pick to the
 * caller. ACTION_MULTIPLE_PICK toggles selection marks, capped by the "size" extra, and returns
 * the selected paths as "all_path" when done is tapped. Any other action returns the tapped path
 * as "single_path" straight away. A tap flips the item's flag and then redraws the grid.
 */
package com.obnebex.peweb.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnebex.peweb.R;

import java.util.ArrayList;

/**
 * 图库选择：单选返回 single_path，多选（最多 size 张）返回 all_path
 */
public class CustomGalleryActivity extends Activity {

    /**
     * One entry per media row in query order, so grid position N is index N here; each item's
     * isSelected flag is the only record of the selection.
     */
    private final ArrayList<CustomGallery> data = new ArrayList<CustomGallery>();
    private final GalleryAdapter adapter = new GalleryAdapter();
    private boolean multiple;
    private int size;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery);
        multiple = Constant.ACTION_MULTIPLE_PICK.equals(getIntent().getAction());
        // With no "size" extra the cap is Integer.MAX_VALUE, so multi-pick is then effectively
        // unlimited.
        size = getIntent().getIntExtra("size", Integer.MAX_VALUE);

        String[] columns = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves the list empty and the grid blank instead of failing.
        if (cursor != null) {
            int index = cursor.getColumnIndexOrThrow(columns[0]);
            while (cursor.moveToNext()) {
                CustomGallery item = new CustomGallery();
                item.sdcardPath = cursor.getString(index);
                data.add(item);
            }
            cursor.close();
        }

        GridView gridView = (GridView) findViewById(R.id.gridGallery);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CustomGallery item = data.get(position);
                if (!multiple) {
                    setResult(RESULT_OK, new Intent().putExtra("single_path", item.sdcardPath));
                    finish();
                } else if (!item.isSelected && getSelected().size() >= size) {
                    Toast.makeText(CustomGalleryActivity.this, "最多选择" + size + "张", Toast.LENGTH_SHORT).show();
                } else {
                    item.isSelected = !item.isSelected;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        View done = findViewById(R.id.btnGalleryOk);
        done.setVisibility(multiple ? View.VISIBLE : View.GONE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paths come back in grid order, not tap order; with nothing selected the result
                // is an empty array under RESULT_OK.
                ArrayList<String> paths = getSelected();
                setResult(RESULT_OK, new Intent().putExtra("all_path", paths.toArray(new String[paths.size()])));
                finish();
            }
        });
    }

    /**
     * Rebuilt by a full pass over data on every call, so its size is always the live count of
     * selected items.
     */
    private ArrayList<String> getSelected() {
        ArrayList<String> paths = new ArrayList<String>();
        for (CustomGallery item : data) {
            if (item.isSelected) {
                paths.add(item.sdcardPath);
            }
        }
        return paths;
    }

    private class GalleryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public CustomGallery getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
            }
            CustomGallery item = data.get(position);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imgQueue);
            ImageLoader.getInstance().displayImage("file://" + item.sdcardPath, imageView);
            convertView.findViewById(R.id.imgQueueMultiSelected)
                    .setVisibility(multiple && item.isSelected ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
