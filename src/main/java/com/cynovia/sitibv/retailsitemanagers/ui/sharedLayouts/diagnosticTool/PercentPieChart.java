/*
 * Compound view that inflates a layout holding a PieChart and a TextView and keeps the two in
 * step. setPercentage passes the value to the chart and writes a matching label, and invalidate
 * also redraws the inner chart.
 */
package com.cynovia.sitibv.retailsitemanagers.ui.sharedLayouts.diagnosticTool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovia.sitibv.retailsitemanager.R;

public class PercentPieChart extends RelativeLayout {

    private PieChart pieChart;
    private TextView percentText;

    public PercentPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.percent_pie_chart, this);

        this.pieChart = (PieChart) findViewById(R.id.pieChartId);
        this.percentText = (TextView) findViewById(R.id.percentTextid);
    }

    @Override
    public  void invalidate(){
        super.invalidate();

        if(this.pieChart != null){
            this.pieChart.invalidate();
        }
    }

    /**
     * Negative values mean there is no data: the ring is drawn empty and the label reads N/A. Each
     * child is null-checked in case the inflated layout lacks it.
     */
    public void setPercentage(float v){
        if(this.pieChart != null){
            if(v < 0){
                this.pieChart.setPercentage(0);
            }else {
                this.pieChart.setPercentage(v);
            }
        }

        if(this.percentText != null){
            if(v < 0){
                this.percentText.setText("N/A");
            }
            else {
                this.percentText.setText(String.valueOf(v) + "%");

                //whole numbers are shown without decimals, others with 1 digit after the decimal point
                if(v % 1.0f == 0) {
                    this.percentText.setText(String.valueOf((int) v) + "%");
                }else {
                    this.percentText.setText(String.format("%.1f", v) + "%");
                }
            }
        }
    }

}
