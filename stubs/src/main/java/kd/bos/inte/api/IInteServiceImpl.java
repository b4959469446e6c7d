// Stand-in for the host platform: the writing direction of a language: "rtl" for Arabic and Hebrew, else "ltr".
package kd.bos.inte.api;

public class IInteServiceImpl implements IInteService {
    public String queryDirectionByLang(String lang) {
        return lang != null && (lang.startsWith("ar") || lang.startsWith("he")) ? "rtl" : "ltr";
    }
}
