/*
 * Holds a response as a numeric code, a message and a data string, each reached through plain
 * getters and setters; the fields are also public.
 */
package unnamed;

/**
 * Dysdk接口返回数据
 **/
public class DysdkResponseBean {
	public int code;

	public String message;

	public String data;

	public int getCode() {
		return code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
