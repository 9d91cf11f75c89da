/*
 * Holds the licence API's JSON answer, filled by Gson, with Lombok-generated getters, setters,
 * equals and hashCode. toString feeds the debug log.
 */
package net.md_5.bungee.util;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class ResponseData {

    @Override
    public String toString() {
        return "ResponseData{" +
                "status_code=" + status_code +
                ", status_msg='" + status_msg + '\'' +
                ", discord_id=" + discord_id +
                '}';
    }

    /**
     * Gson matches the snake_case field names to the JSON keys. The boxed types stay null when a
     * key is absent.
     */
    private Integer status_code;

    private String status_msg;

    private Long discord_id;

}
