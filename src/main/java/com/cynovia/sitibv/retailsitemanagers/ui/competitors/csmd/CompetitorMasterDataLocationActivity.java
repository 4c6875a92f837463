package com.cynovia.sitibv.retailsitemanagers.ui.competitors.csmd;

/**
 * The location screen of the competitor site master data: the map pin step of a competitor site.
 */
public class CompetitorMasterDataLocationActivity extends CmdAddLocationActivity {
}
