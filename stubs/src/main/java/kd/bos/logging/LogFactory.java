// Stand-in for the host platform: loggers over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            public void info(String message) { logger.info(message); }
            public void info(String message, Throwable t) { logger.log(Level.INFO, message, t); }
            public void info(String format, Object... args) {
                if (logger.isLoggable(Level.INFO)) {
                    String text = format;
                    for (Object arg : args) {
                        text = text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                    logger.info(text);
                }
            }
            public void warn(String message) { logger.warning(message); }
            public void warn(String message, Throwable t) { logger.log(Level.WARNING, message, t); }
            public void warn(Throwable t) { logger.log(Level.WARNING, String.valueOf(t), t); }
            public void error(String message) { logger.severe(message); }
            public void error(String message, Throwable t) { logger.log(Level.SEVERE, message, t); }
            public void error(Throwable t) { logger.log(Level.SEVERE, String.valueOf(t), t); }
            public void error(String format, Object... args) {
                String text = format;
                Throwable thrown = null;
                for (Object arg : args) {
                    if (arg instanceof Throwable) {
                        thrown = (Throwable)arg;
                    } else {
                        text = text.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                }
                logger.log(Level.SEVERE, text, thrown);
            }
            public void debug(String message) { logger.fine(message); }
            public boolean isInfoEnabled() { return logger.isLoggable(Level.INFO); }
            public boolean isDebugEnabled() { return logger.isLoggable(Level.FINE); }
        };
    }
}
