package com.solrevex.operator.bigdata.runner;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobStatus;
import org.apache.hadoop.mapred.RunningJob;

/**
 * Kills Hadoop MapReduce jobs through the job tracker at host and mapredPort, or delegates to the
 * remote service when useRemote is set. With killAll, which is true by default, every job the
 * tracker reports as not yet complete is killed. Otherwise only the job named by jobId is killed.
 * run returns false when the tracker gives no job list or when no usable jobId matches a job.
 */
public class KillJobRunner extends BaseRunner {

	private boolean killAll = true;

	/**
	 * @return the killAll
	 */
	public boolean isKillAll() {
		return killAll;
	}

	/**
	 * @param killAll
	 *            the killAll to set
	 */
	public void setKillAll(boolean killAll) {
		this.killAll = killAll;
	}

	/**
	 * @return the jobId
	 */
	public String getJobId() {
		return jobId;
	}

	/**
	 * @param jobId
	 *            the jobId to set
	 */
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	private String jobId;

	protected String getScriptParameters() {
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}

	
	protected List<String> getRunningJobIds() throws Exception{
		List<String> ids = new ArrayList<String>();
		String cmd = Scripts.getScript("hadoop.listjob");
		SSHRunner ssh = null;
		ssh = new SSHRunner(host,username,password,22);
		ssh.execute( cmd);
		String result = ssh.getResult().GetStdoutAsString();
		System.out.println(result);
		return ids;
	}
	
	public Object run() throws Exception {
		if (this.useRemote) {
			return this.getWsService().runKillJob(this);
		} else {
			Configuration conf = new Configuration();
			conf.addResource(new Path("/conf/core-site.xml"));
			conf.addResource(new Path("/conf/hdfs-site.xml"));
			String jobTracker = this.host + ":" + this.mapredPort;
			conf.set("mapred.job.tracker", jobTracker);
			JobClient theJobClient = new JobClient(new InetSocketAddress(
					this.host, Integer.parseInt(this.mapredPort)), conf);
			try {
			if (killAll) {
				JobStatus[] theJobs = theJobClient.jobsToComplete();
				if (theJobs != null) {
					for (JobStatus status : theJobs) {
						RunningJob job = theJobClient.getJob(status.getJobID());
						job.killJob();
					}
					// This returns true even when the tracker reports no unfinished jobs, because
					// the empty loop still reaches this line.
					return true;
				} else
					return false;
			} else if (jobId != null && !"".equals(jobId) && !jobId.startsWith("$")) {
				RunningJob theJob = theJobClient.getJob(jobId);
				if (theJob != null) {
					theJob.killJob();
					return true;
				}
				return false;
			} else {
				return false;
			}
			} finally {
				// The client is closed on every path, including the early returns and a failed
				// kill.
				theJobClient.close();
			}
		}
	}
}
