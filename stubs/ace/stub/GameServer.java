// Stand-in for the game server (127.0.0.1:6666) and its resource site (HTTP), for tests and local runs.
package ace.stub;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * A 3x3 world of blocks (block b = row*3+col, the player starts in block 4 at cell 24). Each
 * block has a background layer, a name, coordinates and two or three units on inner cells:
 * a guard who speaks, a trader with a menu, and a cat that shows a toast and steps aside.
 * Start with {@link #start()}, point the client at it with the system properties
 * ace.host=127.0.0.1 and ace.res={@link #resBase()}.
 */
public final class GameServer
{
	static final int SIZE = 3;
	static final int[] INNER = {8, 11, 13, 16, 29, 33, 37, 40};
	static final String[] KINDS = {"Guard", "Trader", "Cat"};
	static final String[] LOOKS = {"aca", "ada", "aea"};
	static final Map<String, String[]> MENUS = Map.of("2", new String[] {"Skills", "Swimming", "Climbing"},
			"3", new String[] {"Kung fu", "Fist", "Palm", "Sword"}, "4", new String[] {"Equipment", "Hat", "Boots"},
			"5", new String[] {"Money", "Count coins"}, "6", new String[] {"Bag", "Water", "Bread"},
			"8", new String[] {"Communication", "Friends", "Mail"}, "9", new String[] {"Functions", "Rename"},
			"y", new String[] {"Help", "Moving", "Chat", "Menus"});
	private static GameServer running;

	/** Every line the clients sent, handshakes included, in arrival order. */
	public final List<String> received = new CopyOnWriteArrayList<>();
	final Map<String, String> accounts = new ConcurrentHashMap<>();
	final Map<Integer, Map<Integer, Integer>> units = new HashMap<>();
	final ServerSocket server = new ServerSocket();
	final HttpServer http;
	final Thread acceptor;
	volatile Session current;

	private GameServer() throws IOException
	{
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 6666));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/res/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.matches("/res/pic[^/]*/[^/]+\\.png") ? png(path.substring(path.lastIndexOf('/') + 1, path.length() - 4))
					: path.matches("/res/music/[^/]+") ? silentMp3() : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			exchange.getResponseBody().write(body == null ? new byte[0] : body);
			exchange.close();
		});
		http.start();
		acceptor = new Thread(() -> {
			try
			{
				while (true)
				{
					current = new Session(server.accept());
					current.start();
				}
			}catch (IOException closed)
			{
			}
		}, "stub-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Binds both servers once; later calls return the running instance. */
	public static synchronized GameServer start()
	{
		if (running == null)
		{
			try
			{
				running = new GameServer();
			}catch (IOException exception)
			{
				throw new UncheckedIOException(exception);
			}
		}
		return running;
	}

	/** The value for the system property ace.res, e.g. http://127.0.0.1:PORT/res. */
	public String resBase()
	{
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/res";
	}

	/** Sends one extra server line to the most recently connected client. */
	public void send(String line)
	{
		if (current != null)
		{
			current.write(line + "\n");
		}
	}

	public void stop()
	{
		synchronized (GameServer.class)
		{
			try
			{
				server.close();
				if (current != null)
				{
					current.socket.close();
				}
			}catch (IOException ignored)
			{
			}
			http.stop(0);
			try
			{
				// the port is free again once the accepting thread has seen the close
				acceptor.join(1000);
			}catch (InterruptedException ignored)
			{
			}
			running = null;
		}
	}

	public static void main(String[] args) throws InterruptedException
	{
		System.out.println("game server on 127.0.0.1:6666, ace.res=" + start().resBase());
		Thread.currentThread().join();
	}

	/** Units of block b, cell to kind, made on first use and kept while the server runs. */
	Map<Integer, Integer> units(int b)
	{
		return units.computeIfAbsent(b, key -> {
			Map<Integer, Integer> map = new TreeMap<>();
			for (int j = 0; j < 3 - b % 2; j++)
			{
				map.put(INNER[(b + 3 * j) % INNER.length], j);
			}
			return map;
		});
	}

	static String name(int b)
	{
		return (b / SIZE == 0 ? "North " : b / SIZE == SIZE - 1 ? "South " : "")
				+ (b % SIZE == 0 ? "West " : b % SIZE == SIZE - 1 ? "East " : "") + "Field";
	}

	final class Session extends Thread
	{
		final Socket socket;
		String account;
		int block = 4;
		int cell = 24;
		String[] menu;
		String pending;

		Session(Socket socket)
		{
			this.socket = socket;
			setDaemon(true);
		}

		synchronized void write(String text)
		{
			try
			{
				socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
			}catch (IOException ignored)
			{
			}
		}

		public void run()
		{
			try (socket)
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String line = in.readLine();
				if (line == null)
				{
					return;
				}
				received.add(line);
				String[] fields = line.split("_");
				if (!line.startsWith("Ac6WXePJH1_") || fields.length < 3 || fields[1].isEmpty())
				{
					write("LFbad handshake\n");
					return;
				}
				account = fields[1];
				String known = accounts.putIfAbsent(account, fields[2]);
				if (known != null && !known.equals(fields[2]))
				{
					// the client's own wrong-password text, as escaped in its code
					write("LF\u5bc6\u7801\u9519\n");
					return;
				}
				synchronized (GameServer.this)
				{
					write("LS\n" + blockLines() + "XBfield\nCB\n");
				}
				while ((line = in.readLine()) != null)
				{
					received.add(line);
					if (line.equals("z"))
					{
						write("LOGoodbye " + account + "\n");
						return;
					}
					synchronized (GameServer.this)
					{
						String reply = handle(line);
						if (reply != null)
						{
							write(reply + "CB\n");
						}
					}
				}
			}catch (IOException closed)
			{
			}
		}

		/** Lines answering one client line, or null while a chat prefix waits for its text. */
		String handle(String line)
		{
			if (line.isEmpty() || line.matches("c \\d+|b \\d+|h 0 .+"))
			{
				pending = line.isEmpty() ? pending : line;
				return null;
			}
			if (line.startsWith("<U>"))
			{
				String text = line.substring(3), prefix = pending;
				pending = null;
				if (prefix == null)
				{
					return "FT" + text + "\n";
				} else if (prefix.startsWith("c "))
				{
					return String.format("CT%02d%s：%s\n", Integer.parseInt(prefix.substring(2)) % 20, account, text);
				}
				return "CT01" + account + (prefix.startsWith("h") ? " > " + prefix.substring(4) : "") + "：" + text + "\n";
			}
			String[] words = line.split(" ");
			try
			{
				if (menu != null && line.matches("[0-9y]"))
				{
					// a server menu is open: 1-9 and y pick items 0-9, 0 is its Close item
					int index = line.equals("y") ? 9 : line.charAt(0) - '1';
					String label = index >= 0 && index < menu.length - 1 ? menu[index + 1] : null;
					menu = null;
					return label == null ? "MN\n" : "MN\nFT" + label + "\n";
				} else if (line.matches("[2468]( .*)?"))
				{
					return step(line.charAt(0));
				} else if (words[0].equals("d") && words.length > 1)
				{
					return tap(Integer.parseInt(words[1]));
				} else if (words[0].equals("0") && words.length > 1)
				{
					String[] items = words[1].equals("1") ? new String[] {"Details", "Account " + account,
							"Place " + name(block), "Cell " + cell} : MENUS.get(words[1]);
					return items == null ? "" : menu(items);
				} else if (line.equals("n"))
				{
					menu = null;
				}
			}catch (NumberFormatException ignored)
			{
			}
			return "";
		}

		String menu(String... items)
		{
			menu = items;
			StringBuilder reply = new StringBuilder("MN" + items[0] + "\n");
			for (int i = 1; i < items.length; i++)
			{
				reply.append("MN").append(i - 1).append(items[i]).append('\n');
			}
			return reply.append("MNZClose\n").toString();
		}

		String blockLines()
		{
			StringBuilder lines = new StringBuilder("AA40g" + (char) ('a' + block) + "a\n");
			for (Map.Entry<Integer, Integer> unit : units(block).entrySet())
			{
				lines.append("AO").append(unit.getKey() + 10).append(LOOKS[unit.getValue()]).append('0')
						.append(KINDS[unit.getValue()]).append('\n');
			}
			return lines.append("AO").append(cell + 10).append("aba0").append(account).append("\nAZ0").append(cell + 10)
					.append("\nAV").append(name(block)).append("\nAX").append(100 + block % SIZE)
					.append("\nAY").append(100 + block / SIZE).append('\n').toString();
		}

		/** Edge step: 2 north, 4 west, 6 east, 8 south, entering on the opposite edge. */
		String step(char direction)
		{
			int x = block % SIZE + (direction == '4' ? -1 : direction == '6' ? 1 : 0);
			int y = block / SIZE + (direction == '2' ? -1 : direction == '8' ? 1 : 0);
			if (x < 0 || y < 0 || x >= SIZE || y >= SIZE)
			{
				return "AF\n";
			}
			block = y * SIZE + x;
			int row = cell / 7, col = cell % 7;
			cell = direction == '2' ? 42 + col : direction == '8' ? col : direction == '4' ? row * 7 + 6 : row * 7;
			return blockLines();
		}

		/** d N: walk to an empty cell, or talk to the unit there. */
		String tap(int target)
		{
			Map<Integer, Integer> here = units(block);
			Integer kind = here.get(target);
			if (target < 0 || target > 48 || target == cell)
			{
				return "";
			} else if (kind == null)
			{
				String reply = "AM2" + (cell + 10) + "00" + (target + 10) + "\n";
				cell = target;
				return reply;
			} else if (kind == 0)
			{
				return "CG" + (target + 10) + "\nCT02" + KINDS[0] + "：Welcome to " + name(block) + "\n";
			} else if (kind == 1)
			{
				return menu(KINDS[1], "Water", "Bread", "Lamp");
			}
			for (int to : new int[] {target + 1, target - 1, target + 7, target - 7})
			{
				if (to / 7 >= 1 && to / 7 <= 5 && to % 7 >= 1 && to % 7 <= 5 && to != cell && !here.containsKey(to))
				{
					here.put(to, here.remove(target));
					return "FT" + KINDS[2] + " steps aside\nAM2" + (target + 10) + "00" + (to + 10) + "\n";
				}
			}
			return "FT" + KINDS[2] + " ignores you\n";
		}
	}

	static byte[] png(String key)
	{
		CRC32 crc = new CRC32();
		crc.update(key.getBytes(StandardCharsets.UTF_8));
		// background layers ('g..') fill a block of screen mode 1, everything else is a 32 px figure
		boolean ground = key.charAt(0) == 'g';
		int rgb = (int) crc.getValue(), width = ground ? 238 : 32, height = ground ? 182 : 32, stride = 1 + width * 3;
		byte[] raw = new byte[height * stride];
		for (int i = 0; i < raw.length; i++)
		{
			raw[i] = i % stride == 0 ? 0 : (byte) (rgb >> (8 * (2 - (i % stride - 1) % 3)));
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] packed = new byte[raw.length + 64];
		int size = deflater.deflate(packed);
		deflater.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
		chunk(out, "IDAT", Arrays.copyOf(packed, size));
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data)
	{
		ByteBuffer buffer = ByteBuffer.allocate(12 + data.length).putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data);
		CRC32 crc = new CRC32();
		crc.update(buffer.array(), 4, 4 + data.length);
		out.writeBytes(buffer.putInt((int) crc.getValue()).array());
	}

	/** About one second of silence: 40 MPEG-1 Layer III frames, 32 kbit/s, 44.1 kHz, mono, all-zero payload. */
	static byte[] silentMp3()
	{
		byte[] frames = new byte[104 * 40];
		for (int i = 0; i < frames.length; i += 104)
		{
			System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x10, (byte) 0xC0}, 0, frames, i, 4);
		}
		return frames;
	}
}
