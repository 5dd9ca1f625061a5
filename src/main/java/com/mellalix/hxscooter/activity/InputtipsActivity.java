/*
 * Suggests places as the user types and returns the chosen one to the caller. Each text change
 * with non-blank trimmed text starts an asynchronous query limited to the city passed in. The
 * callback replaces the list of tips and refills the adapter with their names. The adapter rows
 * and mTips are filled in the same order, so a row click can index mTips by position and send that
 * Tip back with RESULT_OK.
 */
package com.mellalix.hxscooter.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.mellalix.hxscooter.R;
import com.mellalix.hxscooter.activity.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Destination search in China: lists the place tips for what the user types in the given city
 * (extra "city") and returns the picked one as extra "EXTRA_TIP".
 */
public class InputtipsActivity extends BaseActivity implements TextWatcher, Inputtips.InputtipsListener {
    private String mCity;
    /**
     * Kept in step with the adapter rows; each callback replaces it rather than adding to it.
     */
    private List<Tip> mTips = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;

    @Override
    public int getContentLayout() {
        return R.layout.activity_inputtips;
    }

    @Override
    public void initComponent() {
        setTitle(R.string.title_inputtips);
        clearStatusBarColor();
        // Null if the caller gave no city; it is passed to the query as it is.
        mCity = getIntent().getStringExtra("city");
        ((EditText) findViewById(R.id.et_keyword)).addTextChangedListener(this);
        ListView listView = findViewById(R.id.lv_tips);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("EXTRA_TIP", mTips.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String keyword = s.toString().trim();
        // Blank input sends no query, so the previous list stays on screen.
        if (!TextUtils.isEmpty(keyword)) {
            // Each keystroke makes a new request and none is cancelled, so whichever callback
            // arrives last decides the list shown.
            Inputtips inputtips = new Inputtips(this, new InputtipsQuery(keyword, mCity));
            inputtips.setInputtipsListener(this);
            inputtips.requestInputtipsAsyn();
        }
    }

    @Override
    public void onGetInputtips(List<Tip> tips, int rCode) {
        mTips = tips;
        mAdapter.clear();
        for (Tip tip : tips) {
            mAdapter.add(tip.getName());
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
