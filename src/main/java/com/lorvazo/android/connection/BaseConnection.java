/*
 * Base for a connection that reads raw data of type E, decodes it with a ProtocolParser,
 * broadcasts the resulting messages, and sends encoded messages. initial must run first to set the
 * name, the derived pool names and the parser. connect then opens the link through connect0,
 * creates a decode pool and a stream pool, and starts a reader that hands each chunk it reads to
 * the decode pool. Read or send failures can trigger reConnect, which clears the parser's leftover
 * data and queues a disconnect followed by a connect on the "common" pool.
 */
package com.lorvazo.android.connection;

import com.lorvazo.android.configure.GlobalConfigure;
import com.lorvazo.android.exception.IllegallyMessageException;
import com.lorvazo.android.pool.data.AdvancedMessage;
import com.lorvazo.android.pool.event.EventPools;
import com.lorvazo.android.pool.thread.ExecuteResult;
import com.lorvazo.android.pool.thread.ThreadPools;
import com.lorvazo.android.util.AdvancedLinkedBlockingQueue;
import com.lorvazo.android.util.CommonUtil;
import com.lorvazo.android.util.ExceptionInfoUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseConnection<E> implements Connection<E> {

	protected String connectionName;
	protected String streamThreadPoolName;
	protected String decodeThreadPoolName;

	protected ProtocolParser<E> protocolParser;

	protected boolean connected;
	protected boolean autoReconnect;
	private ConnectionReader reader;
	
	private final int DECODE_POOL_MIN_SIZE = 0;
	private final int DECODE_POOL_MAX_SIZE = 3;
	private final long DECODE_POOL_ALIVE_TIME = 60 * 1000;
	
	private static final int PJBOX_MAX = 100;
	
	protected boolean reconnecting = false;
	private Object connectionLock = new Object();
	
	//PJBOX连接待发送消息队列
	protected AdvancedLinkedBlockingQueue<AdvancedMessage<E>> pjboxMessages = new AdvancedLinkedBlockingQueue<AdvancedMessage<E>>(PJBOX_MAX);
	/**
	 * Released once for each message placed in pjboxMessages.
	 */
	protected Semaphore pjboxSemphore = new Semaphore(0);
	
	@Override
	public boolean initial(String connectionName,
			ProtocolParser<E> protocolParser, Map<Object, Object> parameters) {
		if (CommonUtil.isBlankString(connectionName) || protocolParser == null
				|| parameters == null) {
			System.out.println("illegal parameter for connection:"
					+ connectionName + "," + protocolParser + "," + parameters);
			return false;
		}
		this.connectionName = connectionName;
		// For a name "A" the pools are "A-streamThreadpool" and "A-decodeThreadpool";
		// ConnectionSender checks the stream pool name for "PJBOX".
		streamThreadPoolName = connectionName + "-streamThreadpool";
		decodeThreadPoolName = connectionName + "-decodeThreadpool";
		this.protocolParser = protocolParser;
		return initParas(parameters);
	}

	protected abstract boolean initParas(Map<Object, Object> parameters);


	@Override
	public void connect() throws Exception {
		// connectionLock makes connect and disconnect exclusive. The connected check makes a
		// second connect, or a disconnect while not connected, do nothing.
		synchronized (connectionLock) {
			if (!connected) {
				connect0();
				// connected is set only after connect0 returns, so if connect0 throws, no pools or
				// reader are created and a later connect tries again.
				connected = true;

				ThreadPools.getInstance().createPool(decodeThreadPoolName,
						DECODE_POOL_MIN_SIZE, DECODE_POOL_MAX_SIZE,
						DECODE_POOL_ALIVE_TIME);// 创建解码广播线程资源

				ThreadPools.getInstance().createPool(streamThreadPoolName, 2);
				this.reader = createReader();
				ThreadPools.getInstance().addTask(streamThreadPoolName,
						this.reader);// 启动读线程
			}
		}
	}

	@Override
	public void disconnect() throws Exception {
		synchronized (connectionLock) {
			if (connected) {
				disconnect0();
				connected = false;
				if (reader != null) {
					reader.stop();// 关闭读线程
				}
				ThreadPools.getInstance().destoryPool(streamThreadPoolName);// 删除读写线程资源
				ThreadPools.getInstance().destoryPool(decodeThreadPoolName);// 删除解码广播线程资源
			}
		}
	}

	@Override
	public void autoReConnect(boolean reconnect) {
		this.autoReconnect = reconnect;
	}
	
	@Override
	public boolean isAutoReConnect() {
		return autoReconnect;
	}

	@Override
	public boolean connected() {
		return this.connected;
	}
	
	private static final boolean isDebug = false;
	/**
	 * A fair lock shared by the decode tasks and reConnect. The parser keeps leftover data between
	 * parse calls, so decoding is serialized even though the decode pool may run up to three
	 * tasks.
	 */
	private ReentrantLock lock = new ReentrantLock(true);
	public class DecodeBroadcastTask extends NoDatabaseOperationTask {
		private E data;

		public DecodeBroadcastTask(E data) {
			this.data = data;
		}

		@Override
		public String name() {
			return connectionName + "-decoder";
		}

		@Override
		public ExecuteResult execute() {
			lock.lock();
			try {
				// Each decoded message is tagged with this connection's name and broadcast, with a
				// 10 ms pause after each, so a chunk holding five messages holds the lock for at
				// least 50 ms. A null list broadcasts nothing.
				List<Message> messages = protocolParser.parse(data);// 解码
				if(messages!=null){
					for (int i = 0; i < messages.size(); i++) {
						Message message = messages.get(i);
						message.setConnectionName(new String[] { connectionName });
						EventPools.getInstance().broadcastEvent(message);// 广播数据
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					return null;
				}
			} catch (IllegallyMessageException e) {
				e.printStackTrace();
				return null;
			} finally {
				lock.unlock();
			}
			return null;
		}
	}
	
	@Override
	public void reConnect() throws Exception {
		// Drops any partial frame from the old stream so it is not joined to data from the new
		// one. The parse lock keeps it from clearing under a decode that is running.
		lock.lock();
		try {
			protocolParser.clear();
		} finally {
			lock.unlock();
		}
		// The reconnect runs later on the "common" pool, so this returns before the connection is
		// rebuilt.
		ThreadPools.getInstance().addTask("common", new ConnectionReconnector());
	}

	@Override
	public int send(Message message) throws Exception {
		// Encoding happens on the caller's thread, so an encode failure reaches the caller; the
		// returned 0 says nothing about whether the later send succeeds.
		E sendingData = protocolParser.encode(message);
		ThreadPools.getInstance().addTask(streamThreadPoolName,
				createSender(message, sendingData));// 启动发送线程
		return 0;
	}

	private class ConnectionReader extends NoDatabaseOperationTask {
		private boolean stop;

		@Override
		public String name() {
			return connectionName + "-reader";
		}

		@Override
		public ExecuteResult execute() {
			try {
				// Each chunk returned by read becomes its own decode task. The loop ends when read
				// throws an IOException or when stop is found set between reads.
				while (!stop) {
					E data = read();
					ThreadPools.getInstance().addTask(decodeThreadPoolName,
							new DecodeBroadcastTask(data));
				}
			} catch (IOException e) {
				System.out.println(connectionName
						+ " connection was already closed ");
				ExceptionInfoUtil.saveExceptionStackTrace(e);
				e.printStackTrace();
				boolean stopped;
				synchronized (connectionLock) {
					// disconnect holds the lock until it has stopped this reader, so a stream it
					// closed on purpose, or to reconnect, is not reconnected again from here.
					stopped = stop;
				}
				if (autoReconnect && !stopped) {
					try {
						stop();
						reConnect();
						System.out.println("connection reConnected  ");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			return null;
		}

		private void stop() {
			stop = true;
		}
	}

	private class ConnectionReconnector extends NoDatabaseOperationTask {
	
		@Override
		public String name() {
			return connectionName + "-reconnector";
		}
	
		@Override
		public ExecuteResult execute() {
			// A reconnect that arrives while one is already running returns without acting. The
			// flag is cleared even when disconnect or connect fails, since both are caught.
			if (!reconnecting) {
				reconnecting = true;
				try {
					disconnect();
					connect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				reconnecting = false;
			}
	
			return null;
		}

	}
	private class ConnectionSender extends NoDatabaseOperationTask {

		private Message message;
		private E data;

		private ConnectionSender(Message message, E data) {
			this.message = message;
			this.data = data;
		}

		@Override
		public String name() {
			return connectionName + "-sender";
		}

		@Override
		public ExecuteResult execute() {
			try {
				// For a PJBOX connection in area 1, the message is also queued in pjboxMessages
				// before the normal send. It goes to the front of the queue, except a message 145
				// whose "id" value is 3, which goes to the end.
				if(streamThreadPoolName.contains("PJBOX") && GlobalConfigure.area == 1){
					AdvancedMessage<E> adMessage = new AdvancedMessage<E>(this.message, this.data); 
		            //消息号为145时按id区分
		            if(this.message.getMessageId() == 145){
		                if((int) this.message.getValue("id") != 3){//id不为3时插入队列最先位置
		                	pjboxMessages.putFirst(adMessage);
		                }else{
		             	   //id为3时加入队列末尾
		             	   pjboxMessages.put(adMessage);
		                }
		            }else{//其他消息插入队列最先位置
		            	pjboxMessages.putFirst(adMessage);
		            }
		            //释放信号量
		            pjboxSemphore.release();
				}
				excuteSendAction(this.message, this.data);
			} catch (Exception e) {
				e.printStackTrace();
				// A failed send asks for a reconnect only when autoReconnect is on; the message is
				// not retried here.
				if (autoReconnect) {
					try {
						reConnect();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}

			return null;
		}

	}

	private ConnectionReader createReader() {
		return new ConnectionReader();
	}

	private ConnectionSender createSender(Message message,
			E data) {
		return new ConnectionSender(message, data);
	}

	protected abstract void connect0() throws Exception;

	protected abstract void disconnect0() throws Exception;

	protected abstract E read() throws IOException;

	protected abstract int send(Message message, E data) throws IOException;

	protected void excuteSendAction(Message message, E data)
			throws IOException {
		try {
			// While not connected, a reconnect is requested and this message is not sent. If that
			// request throws, connected is set false and the send below is still attempted.
			if(!connected){
				reConnect();
				return;
			}
		} catch (Exception e) {
			connected = false;
			e.printStackTrace();
		}
		send(message, data);
	}
}
