/*
 * Shows air-conditioner energy use over a date range passed in Intent extras, choosing hourly,
 * daily or monthly buckets from how the begin and end dates differ. processLogic relies on the
 * views assigned in findViewById. It first fills the screen with a zero-valued placeholder series
 * through hourData, dayData or monthData, then sends one energy request. On success the parsed
 * items replace energyItems, the same method runs again and a list adapter is built over the
 * items. The three methods share energyItems, beginTimes and step, and each computes the total,
 * average, minimum and maximum before feeding the curve view and the explanation chart; onClick
 * switches between the list and the chart panel.
 */
package com.galdarix.internet.conditioner.app.ui;

import android.content.Intent;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.AppContext;
import com.galdarix.internet.conditioner.app.AppException;
import com.galdarix.internet.conditioner.app.adapter.EnergySearchInfoAdapter;
import com.galdarix.internet.conditioner.app.api.ReqDataTask;
import com.galdarix.internet.conditioner.app.api.RequestSender;
import com.galdarix.internet.conditioner.app.bean.DevStInfo;
import com.galdarix.internet.conditioner.app.bean.Energy;
import com.galdarix.internet.conditioner.app.bean.EnergyItem;
import com.galdarix.internet.conditioner.app.common.SharedPreferencesUtil;
import com.galdarix.internet.conditioner.app.common.XMLParserUtil;
import com.galdarix.internet.conditioner.app.widget.EnergyCurveView;
import com.galdarix.internet.conditioner.app.widget.NewEnergyChartView;
import com.itotem.loghandler.Log;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;

public class EnergySearchInfo extends BaseActivity implements View.OnClickListener
{
    protected static final String TAG = "EnergySearchInfo";
    // 全局Content对象
    private AppContext app;

    private Button mBcakBtn;
    private Button mCurve;
    private Button mList;
    private TextView mTemperature_tv;
    private TextView mTime_tv;
    private ListView mListSearchin;
    private LinearLayout mEnergy_ll;

    // 本地数据存储对象
    private SharedPreferencesUtil spUtil;
    /**
     * Filled with the screen metrics in processLogic, then its height is cut by 100 pixels before
     * it is handed to the curve view.
     */
    private DisplayMetrics dm = new DisplayMetrics();

    private EnergyCurveView mEnergyCurve;
    private String session;
    private String mac;// 空调列表，拼接格式 mac2,mac3,mac4

    /**
     * Starts null; each of hourData, dayData and monthData replaces a null or empty list with a
     * zero-valued placeholder, so the series shown is never empty.
     */
    private ArrayList<EnergyItem> energyItems;

    /**
     * Both are split on "-", and index 0, 1 and 2 are read as the year, month and day parts, so
     * each must have at least three parts.
     */
    private String beginTime;
    private String endTime;
    private String[] beginTimes;
    private String[] endTimes;
    private String beginStr;
    private String endStr;

    // 查询参数
    private String start;
    /**
     * The format of start and end depends on step: "date 00" to "date 23" for hours, the full
     * dates for days, and year-month for months.
     */
    private String end;
    /**
     * Also passed to mEnergyCurve.setData and used in the callback, through step2, to pick the
     * parser flag and the display method.
     */
    private String step = "STEP_HOUR";

    // 解释文字
    private TextView minEnergyTV;// 最小耗电量
    private TextView maxEnergyTV;// 最大耗电量
    private TextView average_temper;// 平均耗电量
    private TextView low_temper;// 最低耗电量
    private TextView height_temper;// 最高耗电量
    private TextView searchType;// 多少天｜多少月｜24小时

    // 解释图形
    private NewEnergyChartView newEnergyChartView;

    private EnergySearchInfoAdapter adapter;

    @Override
    protected void processLogic() {

        spUtil = SharedPreferencesUtil
                .getInstance(EnergySearchInfo.this);
        app = (AppContext) getApplication();

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 获取传递过来的Intent对象
        final Intent intent = getIntent();

        beginTime = intent.getStringExtra("beginTime");
        endTime = intent.getStringExtra("endTime");
        beginStr = intent.getStringExtra("beginStr");
        endStr = intent.getStringExtra("endStr");

        // The header shows the display strings beginStr and endStr, not the query dates.
        mTime_tv.setText(beginStr + "-" + endStr);

        // dm is the stored field, so this also changes the kept metrics; the curve view gets the
        // reduced height.
        dm.heightPixels = dm.heightPixels - 100;
        mEnergyCurve.setWindowsWH(dm);
        mEnergyCurve.setCanMove(false);

        // If reading the session throws, the error is only printed and the request below is still
        // sent with a null session.
        try {
            session = app.loginInfo.getSession();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // 获取选中的空调mac，格式 mac2,mac3,mac4
        if (app.isVirtual) {
            // Virtual mode reads one shared selection, while a real user's selection is keyed by
            // user name; the value is the comma-joined mac list saved by EnergySelectAir.
            mac = spUtil.getVirtualEnergySelectAir();
        } else {
            mac = spUtil.getEnergySelectAir(app.user.getUserName()); 
        }

        beginTimes = beginTime.split("-");
        endTimes = endTime.split("-");
        // Cleared so the display method below takes the placeholder path and draws zeros until the
        // response arrives.
        energyItems = null;
        // Same begin and end date gives 24 hourly buckets, labelled 24时.
        if (beginTime.equals(endTime)) {// 起始时间 结束时间相同,显示某一天的24小时的柱状图
            step = "STEP_HOUR";
            start = beginTime + " " + "00";
            end = endTime + " " + "23";
            searchType.setText("24" + "时");
            hourData();

        } else if (beginTimes[1].equals(endTimes[1])
                && !beginTimes[2].equals(endTimes[2])) {// 同月不同天
            // The month parts match and the day parts differ, so daily buckets are used for that
            // month.
            step = "STEP_DAY";
            start = beginTime;
            end = endTime;
            // The label counts both ends: days 03 to 07 gives "5天". dayNum below is the plain
            // difference, 4, and the placeholder holds dayNum + 1 days.
            int the_Day = Integer.valueOf(endTimes[2])
                    - Integer.valueOf(beginTimes[2]) + 1;
            searchType.setText(the_Day + "天");
            int dayNum = Integer.valueOf(endTimes[2])
                    - Integer.valueOf(beginTimes[2]);
            dayData(dayNum, Integer.valueOf(beginTimes[2]));
        } else if ((!beginTimes[1].equals(endTimes[1]) && !beginTimes[2].equals(endTimes[2]))
                || (!beginTimes[1].equals(endTimes[1]) && beginTimes[2].equals(endTimes[2]))) {// 不同月

            // Reached when the month parts differ, whether or not the day parts match; only year
            // and month are sent. For months 03 to 05 the label is 3月 and monthNum is 2, so the
            // placeholder holds 3 items.
            step = "STEP_MONTH";
            start = beginTimes[0] + "-" + beginTimes[1];
            end = endTimes[0] + "-" + endTimes[1];
            int the_Month = Integer.valueOf(endTimes[1])
                    - Integer.valueOf(beginTimes[1]);
            searchType.setText(the_Month + 1 + "月");
            int monthNum = Integer.valueOf(endTimes[1])
                    - Integer.valueOf(beginTimes[1]);
            monthData(monthNum, Integer.valueOf(beginTimes[0]),
                    Integer.valueOf(beginTimes[1]));
        }
        // A final local holding the step chosen above, so the callback parses and displays with
        // that granularity.
        final String step2=step;
        RequestSender.sendEnergyInfo(EnergySearchInfo.this, session, mac,
                start, end, step, new ReqDataTask.RequestInterface() {

                    @Override
                    public void onReqSuccess(InputStream result) {
                        try {
                            Energy energy;

                            // Hours and days are parsed with the flag true and months with false.
                            if (step2.equals("STEP_HOUR")) {
                                energy = XMLParserUtil
                                        .getEnergyConsumption(result, step2,
                                                true);
                                // 起始 结束时间 相同 按 （小时）
                                energyItems = energy.energyItems;
                                // Runs the display again with the parsed items; an empty parsed
                                // list falls back to the zero placeholder.
                                hourData();
                                Log.i(TAG, "起始 结束时间 相同");

                            } else if (step2.equals("STEP_DAY")) {
                                energy = XMLParserUtil
                                        .getEnergyConsumption(result, "STEP_DAY", true);
                                // 起始 结束时间 日期不相同 按（天）
                                energyItems = energy.energyItems;
                                // Recomputed the same way as in processLogic, from the split begin
                                // and end days.
                                int dayNum = Integer.valueOf(endTimes[2])
                                        - Integer.valueOf(beginTimes[2]);

                                dayData(dayNum,
                                        Integer.valueOf(beginTimes[2]));
                                Log.i(TAG, "起始 结束时间 日期不相同");

                            } else if (step2.equals("STEP_MONTH")) {
                                energy = XMLParserUtil
                                        .getEnergyConsumption(result, step2,
                                                false);
                                // 起始 结束时间 月份不相同 按（月）
                                energyItems = energy.energyItems;
                                int monthNum = Integer.valueOf(endTimes[1])
                                        - Integer.valueOf(beginTimes[1]);

                                monthData(monthNum,
                                        Integer.valueOf(beginTimes[0]),
                                        Integer.valueOf(beginTimes[1]));
                                Log.i(TAG, "起始 结束时间 月份不相同");

                            }
                            // The list view shows the same items as the charts and is only set up
                            // after a successful response.
                            adapter = new EnergySearchInfoAdapter(
                                    EnergySearchInfo.this, energyItems,
                                    step2);
                            mListSearchin.setAdapter(adapter);

                        } catch (Exception e) {
                            // A parsing or display failure is only printed; the views keep the
                            // placeholder values.
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onReqError(AppException exception) {

                    }
                });
        setAllClickListener();
    }

    /**
     * 初始化控件
     */
    @Override
    protected void findViewById() {

        mEnergyCurve = (EnergyCurveView) this
                .findViewById(R.id.energycurve_images_search);
        mBcakBtn = (Button) findViewById(R.id.title_child_left);
        mCurve = (Button) findViewById(R.id.energy_searchinfo_curve);
        mList = (Button) findViewById(R.id.energy_searchinfo_list);
        mTemperature_tv = (TextView) findViewById(R.id.energy_searchinfo_temperature);
        mTime_tv = (TextView) findViewById(R.id.energy_searchinfo_time);
        mListSearchin = (ListView) findViewById(R.id.energy_searchinfo_listview);
        mEnergy_ll = (LinearLayout) findViewById(R.id.energy_searchinfo_ll);

        searchType = (TextView) findViewById(R.id.search_info_average_type);// 从{
                                                                         // *** }到{
                                                                         // *** }有[*本月*]天耗电
        minEnergyTV = (TextView) findViewById(R.id.search_info_average_days);// 耗电量最低的一天是那天
        average_temper = (TextView) findViewById(R.id.search_info_average_temper);
        low_temper = (TextView) findViewById(R.id.search_info_low_temper);
        height_temper = (TextView) findViewById(R.id.search_info_height_temper);
        maxEnergyTV = (TextView) findViewById(R.id.search_info_max_type);

        // Marks the curve view as used by this search screen.
        mEnergyCurve.setIsSearch(true);
        newEnergyChartView = (NewEnergyChartView) findViewById(R.id.newEnergyChartView);

    }

    @Override
    protected void loadViewLayout() {
        setContentView(R.layout.layout_energy_search_info);

    }

    @Override
    public void onClick(View v) {

        // The list and curve buttons act as a two-way toggle: each shows its own panel, hides the
        // other and swaps the two buttons' backgrounds and text colours.
        switch (v.getId()) {
            case R.id.title_child_left: {
                finish();
                break;
            }
            case R.id.energy_searchinfo_list: {
                mListSearchin.setVisibility(View.VISIBLE);

                mList.setBackgroundResource(R.drawable.bg_today_tap);
                mList.setTextColor(Color.WHITE);
                mCurve.setBackgroundResource(R.drawable.bg_month);
                mCurve.setTextColor(Color.BLACK);
                mEnergy_ll.setVisibility(View.GONE);

                break;
            }
            case R.id.energy_searchinfo_curve: {
                mListSearchin.setVisibility(View.GONE);
                mEnergy_ll.setVisibility(View.VISIBLE);

                mList.setBackgroundResource(R.drawable.bg_today);
                mList.setTextColor(Color.BLACK);
                mCurve.setBackgroundResource(R.drawable.bg_month_tap);
                mCurve.setTextColor(Color.WHITE);
                break;
            }

            default:
                break;
        }

    }

    /**
     * 给各控件设置监听器
     */
    private void setAllClickListener() {
        mBcakBtn.setOnClickListener(this);
        mCurve.setOnClickListener(this);
        mList.setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Frees the curve view's bitmap after super.finish, then asks the VM to collect garbage.
        mEnergyCurve.recycleBitmap();
        System.gc();
    }

    /**
     * 按小时
     */
    private void hourData() {

        // The 24 placeholder items are labelled "00" to "23" with value 0; this also keeps the
        // list non-empty, which the get(0) calls in the min and max helpers and the divisions by
        // size below rely on.
        if (energyItems == null || energyItems.size() == 0) {
            energyItems = new ArrayList<EnergyItem>();
            for (int i = 0; i < 24; i++) {
                EnergyItem ei = new EnergyItem(String.format("%02d", i), 0,
                        "00:00");
                energyItems.add(ei);

            }

        }
        float all_energy = 0;
        for (EnergyItem energyItem : energyItems) {
            all_energy += energyItem.value;

        }
        EnergyItem maxEnergyItem = getMaxEnergyItem(energyItems);
        EnergyItem minEnergyItem = getMinEnergyItem(energyItems);
        float f_energy;

        float average_energy_history = 0;
        for (int j = 0; j < energyItems.size(); j++) {
            average_energy_history += energyItems.get(j).value;
        }

        // The average is rounded half-up to two places; a total of 12.34 over 24 hours gives
        // 0.514, shown as "0.51度".
        f_energy = average_energy_history / energyItems.size();
        f_energy = new BigDecimal(f_energy).setScale(2, BigDecimal.ROUND_HALF_UP)
                .floatValue();

        average_temper.setText(String.valueOf(f_energy) + "度");
        low_temper.setText(String.valueOf(minEnergyItem.value) + "度");
        height_temper.setText(String.valueOf(maxEnergyItem.value) + "度");

        // The day of the begin date is joined with the item's hour label, for example "05日14时".
        minEnergyTV.setText(beginTimes[2] + "日" + minEnergyItem.date + "时");
        maxEnergyTV.setText(beginTimes[2] + "日" + maxEnergyItem.date + "时");
        // The total is rounded to one place and shown as the overall figure in mTemperature_tv.
        f_energy = new BigDecimal(all_energy).setScale(1, BigDecimal.ROUND_HALF_UP)
                .floatValue();
        mTemperature_tv.setText(f_energy + "度");
        mEnergyCurve.setData(energyItems, step);
        mEnergyCurve.invalidate();

        // 设置解释图形
        float aveValue = 0;
        // The chart gets the unrounded average with the unit suffix 时, while the text views show
        // the rounded one.
        float sumValue = 0;
        for (int i = 0; i < energyItems.size(); i++) {
            sumValue += energyItems.get(i).value;
        }

        aveValue = sumValue / energyItems.size();
        newEnergyChartView.setData(energyItems, aveValue, "时");
        newEnergyChartView.invalidate();
    }

    /**
     * 按天
     * 
     * @param dayNum 天数差
     * @param beginDay 起始日期天的值
     */
    private void dayData(int dayNum, int beginDay) {

        // dayNum + 1 items labelled beginDay + i with no zero padding, e.g. 3, 4, 5.
        if (energyItems == null || energyItems.size() == 0) {
            energyItems = new ArrayList<EnergyItem>();
            for (int i = 0; i <= dayNum; i++) {
                EnergyItem ei = new EnergyItem(beginDay + i + "", 0, "00:00");
                energyItems.add(ei);
            }
        }
        // Same summary steps as hourData; only the labels and the curve's split flag differ.
        float all_energy = 0;
        for (EnergyItem energyItem : energyItems) {
            all_energy += energyItem.value;

        }
        EnergyItem maxEnergyItem = getMaxEnergyItem(energyItems);
        EnergyItem minEnergyItem = getMinEnergyItem(energyItems);
        float f_energy;

        float average_energy_history = 0;
        for (int j = 0; j < energyItems.size(); j++) {
            average_energy_history += energyItems.get(j).value;
        }

        f_energy = new BigDecimal(average_energy_history / energyItems.size())
                .setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

        average_temper.setText(String.valueOf(f_energy) + "度");
        low_temper.setText(String.valueOf(minEnergyItem.value) + "度");
        height_temper.setText(String.valueOf(maxEnergyItem.value) + "度");

        // The begin month part is joined with the item's day label, for example "03月5日".
        minEnergyTV.setText(beginTimes[1] + "月" + minEnergyItem.date + "日");
        maxEnergyTV.setText(beginTimes[1] + "月" + maxEnergyItem.date + "日");
        f_energy = new BigDecimal(all_energy).setScale(1, BigDecimal.ROUND_HALF_UP)
                .floatValue();

        mTemperature_tv.setText(f_energy + "度");
        // Only the daily view turns this flag on; the hourly and monthly views leave it as it was.
        mEnergyCurve.setMustSplit(true);
        mEnergyCurve.setData(energyItems, step);
        mEnergyCurve.invalidate();

        // 设置解释图形
        float aveValue = 0;
        float sumValue = 0;
        Log.i("zzz", "energyItems = " + energyItems.toString());
        for (int i = 0; i < energyItems.size(); i++) {
            sumValue += energyItems.get(i).value;
        }
        aveValue = sumValue / energyItems.size();
        // Unrounded average passed with the unit suffix 日.
        newEnergyChartView.setData(energyItems, aveValue, "日");
        newEnergyChartView.invalidate();
    }

    /**
     * 按月
     * 
     * @param monthNum 月数差
     * @param yearNum 起始日期年的值
     * @param beginMonth 起始日期月的值
     */
    private void monthData(int monthNum, int yearNum, int beginMonth) {
        // monthNum + 1 items labelled "yyyy-MM" from beginMonth + i, all in the year yearNum.
        if (energyItems == null || energyItems.size() == 0) {
            energyItems = new ArrayList<EnergyItem>();
            for (int i = 0; i <= monthNum; i++) {
                EnergyItem ei = new EnergyItem(yearNum + "-" +
                        String.format("%02d", beginMonth + i), 0, "00:00");
                energyItems.add(ei);

            }

        }

        // Same summary steps as the other two display methods.
        float all_energy = 0;
        for (EnergyItem energyItem : energyItems) {
            all_energy += energyItem.value;

        }
        EnergyItem maxEnergyItem = getMaxEnergyItem(energyItems);
        EnergyItem minEnergyItem = getMinEnergyItem(energyItems);
        float f_energy;

        float average_energy_history = 0;
        for (int j = 0; j < energyItems.size(); j++) {
            average_energy_history += energyItems.get(j).value;
        }

        f_energy = average_energy_history / energyItems.size();
        f_energy = new BigDecimal(f_energy).setScale(2, BigDecimal.ROUND_HALF_UP)
                .floatValue();

        average_temper.setText(String.valueOf(f_energy) + "度");
        low_temper.setText(String.valueOf(minEnergyItem.value) + "度");
        height_temper.setText(String.valueOf(maxEnergyItem.value) + "度");

        // Each item date is split on "-" and its first two parts read, so every item, placeholder
        // or parsed, must carry at least a year and a month, such as "2024-07".
        String[] minSp = minEnergyItem.date.split("-");
        String[] maxSp = maxEnergyItem.date.split("-");
        minEnergyTV.setText(minSp[0] + "年" + minSp[1] + "月");
        maxEnergyTV.setText(maxSp[0] + "年" + maxSp[1] + "月");

        f_energy = new BigDecimal(all_energy).setScale(1, BigDecimal.ROUND_HALF_UP)
                .floatValue();

        mTemperature_tv.setText(f_energy + "度");
        mEnergyCurve.setData(energyItems, step);
        mEnergyCurve.invalidate();

        // 设置解释图形
        float aveValue = 0;
        float sumValue = 0;
        for (int i = 0; i < energyItems.size(); i++) {
            sumValue += energyItems.get(i).value;
        }
        aveValue = sumValue / energyItems.size();
        // Unrounded average passed with the unit suffix 月.
        newEnergyChartView.setData(energyItems, aveValue, "月");
        newEnergyChartView.invalidate();

    }

    /**
     * 获取mac2,mac3,mac4
     */
    private String getMac() {
        // Joins the macs of every device in every group with commas, both inside a group and
        // between groups, so groups [a,b] and [c] give "a,b,c".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < app.gloableGroupList.size(); i++) {
            ArrayList<DevStInfo> devList = app.gloableGroupList.get(i)
                    .getDevList();
            for (int j = 0; j < devList.size(); j++) {
                Log.i(TAG, "i:" + i + " j:" + j);
                DevStInfo devStInfo = devList.get(j);
                sb.append(devStInfo.mac);
                if (j != devList.size() - 1) {
                    sb.append(",");
                }

            }
            if (i != app.gloableGroupList.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * 获取最大耗电量数据包
     */
    private EnergyItem getMaxEnergyItem(ArrayList<EnergyItem> energyItems) {
        // Needs a non-empty list; the comparison is strict, so on ties the earliest maximum is
        // kept.
        EnergyItem maxItem = energyItems.get(0);
        for (int i = 1; i < energyItems.size(); i++) {

            if (maxItem.value < energyItems.get(i).value) {
                maxItem = energyItems.get(i);
            }
        }
        return maxItem;
    }

    /**
     * 获取最小耗电量数据包
     */
    private EnergyItem getMinEnergyItem(ArrayList<EnergyItem> energyItems) {
        // Starts from the first item even when its value is 0, and only later zeros are skipped.
        // For values [2, 0, 1] the result is the item with 1; for [0, 3, 2] it stays the first
        // item with 0, and an all-zero list returns the first item.
        EnergyItem minItem = energyItems.get(0);
        for (int i = 1; i < energyItems.size(); i++) {
            if (energyItems.get(i).value == 0) {// 跳过为0的项
                continue;
            }
            if (minItem.value > energyItems.get(i).value) {
                minItem = energyItems.get(i);
            }
        }
        return minItem;
    }

}
