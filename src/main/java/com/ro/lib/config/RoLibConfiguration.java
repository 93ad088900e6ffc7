/*
 * Builds the Spring context the library runs in: it reads ro-lib.properties, creates the JDBC data
 * source after creating each listed database, builds a Hibernate entity manager factory over the
 * entities under com.ro.lib, wraps it in a JPA transaction manager and sets up a mail sender.
 * Spring passes the data source into the factory bean and the factory into the transaction
 * manager, so they come up in that order.
 */
package com.ro.lib.config;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The library's start: every bean, repository and entity under com.ro.lib, configured from
 * ro-lib.properties. A system property of the same name overrides a setting.
 */
@Configuration
@ComponentScan("com.ro.lib")
@EnableJpaRepositories("com.ro.lib")
@EnableTransactionManagement
@PropertySource("classpath:ro-lib.properties")
public class RoLibConfiguration {

	/**
	 * Static so this post-processor is registered before the configuration's own beans are
	 * created, letting placeholders in them resolve.
	 */
	@Bean
	public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
		return new PropertySourcesPlaceholderConfigurer();
	}

	@Bean
	public DataSource dataSource(Environment env) {
		// DriverManagerDataSource opens a new connection on each request, with no pooling.
		DriverManagerDataSource dataSource = new DriverManagerDataSource(env.getProperty("ro.jdbc.url"), env.getProperty("ro.jdbc.user"), env.getProperty("ro.jdbc.password"));
		dataSource.setDriverClassName(env.getProperty("ro.jdbc.driver"));
		// Hibernate creates the tables but not the MariaDB databases (catalogs) the entities name.
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		// Spring converts the comma-separated value to an array; a missing ro.jdbc.databases
		// yields null here and stops startup with a NullPointerException.
		for (String database : env.getProperty("ro.jdbc.databases", String[].class)) {
			// Names are concatenated unquoted, so each must be a plain identifier such as
			// commondb; IF NOT EXISTS makes repeated startups harmless.
			jdbcTemplate.execute("CREATE DATABASE IF NOT EXISTS " + database);
		}
		return dataSource;
	}

	@Bean
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource, Environment env) {
		LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
		factory.setDataSource(dataSource);
		// Scanning the whole base package maps every entity class under com.ro.lib, whatever
		// catalog it names.
		factory.setPackagesToScan("com.ro.lib");
		factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
		Properties jpaProperties = new Properties();
		// Each listed key is copied from the environment; Properties.setProperty rejects a null
		// value, so all five keys must be defined.
		for (String key : new String[] { "hibernate.dialect", "hibernate.hbm2ddl.auto", "hibernate.hbm2ddl.create_namespaces", "hibernate.show_sql", "hibernate.enable_lazy_load_no_trans" }) {
			jpaProperties.setProperty(key, env.getProperty(key));
		}
		factory.setJpaProperties(jpaProperties);
		return factory;
	}

	@Bean
	public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
		// Binds each transaction's EntityManager to the thread, which TransactionTemplate and
		// transactional methods rely on.
		return new JpaTransactionManager(entityManagerFactory);
	}

	@Bean
	public JavaMailSender mailSender(Environment env) {
		JavaMailSenderImpl mailSender = new JavaMailSenderImpl();
		mailSender.setHost(env.getProperty("ro.mail.host"));
		// setPort takes an int, so a missing ro.mail.port fails on unboxing.
		mailSender.setPort(env.getProperty("ro.mail.port", Integer.class));
		return mailSender;
	}
}
