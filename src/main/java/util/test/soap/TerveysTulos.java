/*
 * Wraps a JSON object and reads its Tulos, TulosSelite, Päiväys, Tyyppi and Paneeli fields as
 * strings, with optString giving an empty string for a missing key. The nested classes expose
 * Päiväys and the SKL panel test to a comparator and to converters.
 */
package util.test.soap;

import org.json.JSONObject;

import util.comparator.ByFieldComparator;
import util.converter.Converter;

public class TerveysTulos extends JSONObjectWrapper{

  public TerveysTulos(JSONObject data) {
    super(data);
  }
  
  public String getTulos() {
    return data.optString("Tulos");
  }
  
  public String getTulosSelite() {
    return data.optString("TulosSelite");
  }
  
  public String getPäiväys() {
    return data.optString("Päiväys");
  }
  
  public String getTyyppi() {
    return data.optString("Tyyppi");
  }
  
  public String getPaneeli() {
    return data.optString("Paneeli");
  }
  
  public boolean isSKLPanel() {
    String panel = getPaneeli();
    // Exact, case-sensitive match against the whole Paneeli value.
    return panel != null && panel.equals("SKL:n paneeli");
  }
  
  public String toString() {
    // For example, Tyyppi "X" and Tulos "Y" on the SKL panel give "X: Y YES".
    return getTyyppi() + ": " + getTulos() + " " + (isSKLPanel() ? "YES" : "NO");
  }

  public static class ByDateComparator extends ByFieldComparator<TerveysTulos> {
    
    public ByDateComparator() {      
    }
    /**
     * The raw Päiväys string is the compared field, and no date parsing happens here.
     */
    protected Object extractField(TerveysTulos pTulos) {
      return pTulos.getPäiväys();
    }
    
  }
  
  public static class IsSKLPanelExtractor implements Converter<TerveysTulos, Boolean> {
    public Boolean convert(TerveysTulos pTulos) {
      return pTulos.isSKLPanel();
    }
  }
  
  public static class DateExtractor implements Converter<TerveysTulos, String> {
    public String convert(TerveysTulos pTulos) {
      return pTulos.getPäiväys();
    }
  }
  
}
