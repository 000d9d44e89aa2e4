package com.pelnenor.ncheck;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

/**
 * Register {@link BioattendanceApplication} class to run from any
 * servlet container
 */
public class BioattendanceServletInitializer extends SpringBootServletInitializer {

	/**
	 * In a servlet container this replaces main. The mode handling, pre-start database steps and
	 * datasource defaults from main do not run.
	 */
	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		return application.sources(BioattendanceApplication.class);
	}

}
