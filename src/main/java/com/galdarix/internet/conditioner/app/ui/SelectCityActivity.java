/*
 * Lets the user pick a city in two steps over one ListView: a province list, then the cities of
 * the chosen province. The type field holds the current step; item clicks and the title back
 * button change it and call changeAdapter, which swaps the title and the adapter's mode. Choosing
 * a city returns it in the "city" extra with result code 5, which SetAirEditor checks, and also
 * stores it in app.city.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.adapter.SelectCityAdapter;
import com.galdarix.internet.conditioner.app.bean.City;
import com.galdarix.internet.conditioner.app.bean.Province;
import com.galdarix.internet.conditioner.app.dao.HaierCityDao;

import java.util.List;

/**
 * 城市选择
 * 
 */
public class SelectCityActivity extends BaseActivity implements View.OnClickListener {
    private static final int TYPE_PROVINCE = 1;
    private static final int TYPE_CITY = 2;
    private static final int RESULTCODE = 5;
    private Button backBtn;
    private TextView middleText;
    private ListView mSelectCityLv;
    private List<Province> provinces;
    private List<City> citys;
    private SelectCityAdapter adapter;
    /**
     * Starts at TYPE_PROVINCE, matching the province list given to the adapter in processLogic.
     */
    private int type = TYPE_PROVINCE;
    private Province province;
    private City city;

    @Override
    protected void processLogic() {
        backBtn.setOnClickListener(this);
        provinces = HaierCityDao.getProvince();
        adapter = new SelectCityAdapter(context, provinces);
        mSelectCityLv.setAdapter(adapter);
        mSelectCityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                switch (type) {
                case TYPE_PROVINCE:
                    province = provinces.get(position);
                    // type must be set before changeAdapter, which picks what to show from it and
                    // reads the province just stored.
                    type = TYPE_CITY;
                    changeAdapter();
                    break;
                case TYPE_CITY:
                    city = citys.get(position);
                    Intent intent = new Intent();
                    intent.putExtra("city", city);
                    // Code 5 is used instead of RESULT_OK; the caller matches on this value.
                    setResult(RESULTCODE, intent);
                    app.city = city;
                    finish();
                    break;
                }
            }
        });
    }

    @Override
    protected void findViewById() {
        backBtn = (Button) findViewById(R.id.title_child_left);
        mSelectCityLv = (ListView) findViewById(R.id.select_city_lv);
        middleText = (TextView) findViewById(R.id.title_child_text);
    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_selectcity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_child_left:
            // In the city step the back button returns to the province list instead of closing the
            // screen.
            switch (type) {
            case TYPE_PROVINCE:
                finish();
                break;
            case TYPE_CITY:
                type = TYPE_PROVINCE;
                changeAdapter();
                break;
            }
            break;
        }
    }

    public void changeAdapter() {
        // No data is reloaded here: the adapter still holds the province list it was built with,
        // and only its mode changes.
        if (type == TYPE_PROVINCE) {
            middleText.setText(R.string.select_province);
            adapter.setType(type);
            adapter.notifyDataSetChanged();
        }
        if (type == TYPE_CITY) {
            // Cities are fetched from the city DAO on each entry into the city step, keyed by the
            // province chosen last.
            citys = HaierCityDao.getCity(province.provinceId);
            middleText.setText(R.string.select_city);
            adapter.setType(type);
            adapter.setCitys(citys);
            adapter.notifyDataSetChanged();
        }
    }
}
