/*
 * Mutable bean for site data: four private strings, several lists and a settings entry. Each has a
 * getter and a setter that store and return the reference exactly as given.
 */
package app.model3;

import app.event.EventEntry;

import java.util.ArrayList;

public class SiteInfo {

  private String name;
  private String culture;
  private String code;
  private String token;

  /**
   * These lists are raw and package-private, so code in this package can reach them without going
   * through the accessors.
   */
  ArrayList products;
  ArrayList sites;
  ArrayList<EventEntry> pumps;
  ArrayList tanks;
  EventEntry settings;

  public ArrayList getProducts() {
    return products;
  }

  public String getToken() {
    return token;
  }

  public String getCode() {
    return code;
  }

  public String getCulture() {
    return culture;
  }

  public ArrayList<EventEntry> getPumps() {
    return pumps;
  }

  public ArrayList getSites() {
    return sites;
  }

  public EventEntry getSettings() {
    return settings;
  }

  public ArrayList getTanks() {
    return tanks;
  }

  public String getName() {
    return name;
  }

  public void setProducts(ArrayList products) {
    this.products = products;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setCulture(String culture) {
    this.culture = culture;
  }

  /**
   * Stores a raw list in the typed pumps field, so element types are not checked here.
   */
  public void setPumps(ArrayList pumps) {
    this.pumps = pumps;
  }

  public void setSites(ArrayList sites) {
    this.sites = sites;
  }

  public void setSettings(EventEntry settings) {
    this.settings = settings;
  }

  public void setTanks(ArrayList tanks) {
    this.tanks = tanks;
  }

  public void setName(String name) {
    this.name = name;
  }
}
