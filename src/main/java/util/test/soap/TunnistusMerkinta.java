/*
 * Wraps a JSON object and reads its Tunniste and Tyyppi fields with optString. toString joins them
 * as "Tyyppi:Tunniste".
 */
package util.test.soap;

import org.json.JSONObject;

public class TunnistusMerkinta extends JSONObjectWrapper {

  public TunnistusMerkinta(JSONObject data) {
    super(data);
  }
  
  public String getTunniste() {
    return data.optString("Tunniste");
  }
  
  public String getTyyppi() {
    return data.optString("Tyyppi");
  }
    
  public String toString() {
    return getTyyppi() + ":" + getTunniste();
  }
  
}
