// Stand-in for the host platform: the internationalization service.
package kd.bos.inte.api;

public interface IInteService {
    String queryDirectionByLang(String lang);
}
