// Stand-in for the platform's page cache: strings by key for the life of a form.
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
