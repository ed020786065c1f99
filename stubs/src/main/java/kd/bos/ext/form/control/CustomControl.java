// Stand-in for the Kingdee Cosmic platform's CustomControl: a custom (front-end) control; the data a plug-in hands
// it is recorded as "custom KEY: JSON".
package kd.bos.ext.form.control;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    public void setData(Map<String, Object> data) {
        record("custom " + getKey() + ": " + JSON.toJSONString(data, SerializerFeature.MapSortField, SerializerFeature.WriteDateUseDateFormat));
    }
}
