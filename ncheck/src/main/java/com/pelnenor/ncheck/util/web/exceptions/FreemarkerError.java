/*
 * Wraps FreeMarker's TemplateException so a template failure can be raised carrying only its
 * processing Environment.
 */
package com.pelnenor.ncheck.util.web.exceptions;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

public class FreemarkerError extends TemplateException{
    private static final long serialVersionUID = -4453835978883606053L;

    public FreemarkerError(Environment e){
        super(e);
    }
}
