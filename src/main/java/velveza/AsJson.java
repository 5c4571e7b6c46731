package velveza;

import org.json.JSONObject;

public class AsJson{
  	private boolean debug = false;

        /**
         * @param b object to serialize
         * @return Json String.
         */ 
        public String toJson(Object b){
            // Bean constructor: only public getters of b are serialized.
            return new JSONObject(b).toString();
        }
}
